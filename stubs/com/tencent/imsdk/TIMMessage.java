// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class TIMMessage {
    List<TIMElem> elems = new ArrayList<>();
    TIMConversation conversation;
    String sender;
    long timestamp = System.currentTimeMillis() / 1000;
    long uniqueId;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    private int customInt;

    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elems.size() ? elems.get(i) : null;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public String getSender() {
        return sender;
    }

    /**
     * Unlike the SDK, whose profile also carries the sender's name card and role in the group,
     * this profile holds only the sender's id, and its name card stays empty.
     */
    public TIMGroupMemberInfo getSenderGroupMemberProfile() {
        return conversation == null || conversation.getType() != TIMConversationType.Group ? null : new TIMGroupMemberInfo(sender);
    }

    public boolean isSelf() {
        return sender == null || conversation == null || sender.equals(conversation.owner);
    }

    public long timestamp() {
        return timestamp;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public long getMsgUniqueId() {
        return uniqueId;
    }

    public int getCustomInt() {
        return customInt;
    }

    /**
     * The value lives only on this object: the next login rebuilds messages from the server
     * without it, whereas the SDK keeps it in local storage.
     */
    public void setCustomInt(int value) {
        customInt = value;
    }

    /** Removes the message here and from the conversation the server keeps. */
    public boolean remove() {
        // The SDK's remove deletes only the local copy, but here the server drops the message too,
        // so it does not come back at a later login.
        if (conversation != null && uniqueId != 0) {
            TIMManager.getInstance().call(null, "im/remove", "type", conversation.getType().name(), "peer", conversation.getPeer(), "id", uniqueId);
        }
        return conversation != null && conversation.messages.remove(this);
    }

    /** The elements as they cross the wire; a sound's file goes along for the server to keep. */
    JsonObject write() {
        JsonArray list = new JsonArray();
        for (TIMElem elem : elems) {
            JsonObject e = new JsonObject();
            if (elem instanceof TIMTextElem) {
                e.addProperty("text", ((TIMTextElem) elem).getText());
            } else if (elem instanceof TIMCustomElem) {
                e.addProperty("data", Base64.getEncoder().encodeToString(((TIMCustomElem) elem).getData()));
            } else if (elem instanceof TIMSoundElem) {
                TIMSoundElem sound = (TIMSoundElem) elem;
                e.addProperty("duration", sound.getDuration());
                try {
                    if (sound.uuid != null) {
                        e.addProperty("uuid", sound.uuid);
                    } else if (sound.path != null) {
                        e.addProperty("fileBase64Str", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(sound.path).toPath())));
                        e.addProperty("fileName", new File(sound.path).getName());
                    }
                } catch (IOException ignored) {
                    // sent without its file, as the SDK does when the recording is gone
                }
            } else if (elem instanceof TIMImageElem) {
                JsonArray images = new JsonArray();
                for (TIMImage image : ((TIMImageElem) elem).images) {
                    JsonObject i = new JsonObject();
                    i.addProperty("type", image.getType().name());
                    i.addProperty("uuid", image.getUuid());
                    images.add(i);
                }
                e.add("images", images);
            }
            list.add(e);
        }
        JsonObject msg = new JsonObject();
        msg.add("elems", list);
        return msg;
    }

    /** Takes the id, time and file names that the server gave the message it stored. */
    void sent(JsonObject stored) {
        uniqueId = stored.get("id").getAsLong();
        timestamp = stored.get("time").getAsLong();
        JsonArray list = stored.getAsJsonArray("elems");
        for (int i = 0; i < elems.size(); i++) {
            if (elems.get(i) instanceof TIMSoundElem && list.get(i).getAsJsonObject().has("uuid")) {
                ((TIMSoundElem) elems.get(i)).uuid = list.get(i).getAsJsonObject().get("uuid").getAsString();
            }
        }
    }

    static TIMMessage read(JsonObject json, TIMConversation conversation) {
        TIMMessage msg = new TIMMessage();
        msg.conversation = conversation;
        msg.uniqueId = json.get("id").getAsLong();
        msg.sender = json.get("sender").getAsString();
        msg.timestamp = json.get("time").getAsLong();
        msg.status = TIMMessageStatus.SendSucc;
        // Only text, custom, sound, image and tips elements are read; any other kind the SDK
        // knows, such as face, location, file or video, is silently dropped.
        for (JsonElement item : json.getAsJsonArray("elems")) {
            JsonObject e = item.getAsJsonObject();
            if (e.has("text")) {
                TIMTextElem text = new TIMTextElem();
                text.setText(e.get("text").getAsString());
                msg.elems.add(text);
            } else if (e.has("data")) {
                TIMCustomElem custom = new TIMCustomElem();
                custom.setData(Base64.getDecoder().decode(e.get("data").getAsString()));
                msg.elems.add(custom);
            } else if (e.has("duration")) {
                TIMSoundElem sound = new TIMSoundElem();
                sound.setDuration(e.get("duration").getAsLong());
                sound.uuid = e.has("uuid") ? e.get("uuid").getAsString() : null;
                msg.elems.add(sound);
            } else if (e.has("images")) {
                TIMImageElem image = new TIMImageElem();
                for (JsonElement i : e.getAsJsonArray("images")) {
                    image.images.add(new TIMImage(TIMImageType.valueOf(i.getAsJsonObject().get("type").getAsString()),
                            i.getAsJsonObject().get("uuid").getAsString(), null));
                }
                msg.elems.add(image);
            } else if (e.has("tips")) {
                msg.elems.add(new TIMGroupTipsElem());
            }
        }
        return msg;
    }
}
