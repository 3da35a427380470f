/*
 * Holds one chat or order message as a mutable record of boxed fields, so any field can be null
 * when it is unset. MessageDatabase builds beans from cursor rows in getMessages and reads them in
 * insertMessage. Between them those two methods use only cid, uid, nick, time, text, voice, whoget
 * and whogetnickname. The recid, avatar, imagepath, videopath, read, contentid and recvpercent
 * fields keep whatever the caller sets.
 */
package com.belletor.pttlib.db;

import androidx.annotation.Keep;

/**
 * The androidx Keep annotation stops code shrinking from removing or renaming this class.
 */
@Keep
public class ChatMessageBean {
	private Long recid;//	记录ID
	private Long time;//时间戳	
	private Integer cid;//	会话id
	private Integer uid;//发言用户ID
	private String nick;//发言用户昵称
	private byte[] avatar;//用户头像
	
	private String text; /*文本消息*/
	private byte[] voice; /*语音消息*/
	private String imagepath; /*图片消息,本地地址*/
	private String videopath;/*视频消息,本地地址*/
	
	private Integer read;
	private Integer contentid; //内容ID
	private Integer recvpercent; //已下载的百分比
	
	/**
	 * This is kept only in the order table. MessageDatabase.updateWhoGet fills it on a row whose
	 * stored value is still null.
	 */
	private Integer whoget; //谁抢了单
	
	public Integer getWhoGet() {
		return whoget;
	}
	public void setWhoGet(Integer whoget) {
		this.whoget = whoget;
	}
	private String whogetnickname;
	public String getWhoGetNickName() {
		return whogetnickname;
	}
	/**
	 * Pairs with getWhoGetNickName. Both use the whogetnickname field.
	 */
	public void setWhoGetNickName(String whogetnickname) {
		this.whogetnickname = whogetnickname;
	}
	
	/**
	 * MessageDatabase.getMessages uses this constructor: it builds an empty bean and fills it
	 * through the setters.
	 */
	public ChatMessageBean(){
		
	}
	//构造方法
	public ChatMessageBean(Long recid,Long time,Integer cid,Integer uid,String nick,byte[] avatar,
							  String text,byte[] voice,String imagepath,String videopath, Integer read,  	
							  Integer contentid,Integer recvpercent,Integer whoget, String whogetNick){
		// Arguments are stored as given and the byte arrays are not copied, so later changes the
		// caller makes to avatar or voice show through this bean.
		this.recid=recid;
		this.time=time;
		this.cid=cid;
		this.uid=uid;
		this.nick=nick;
		this.avatar=avatar;
		
		this.text=text;
		this.voice=voice;
		this.imagepath=imagepath;
		this.videopath=videopath;
		
		this.read=read;
		this.contentid=contentid;
		this.recvpercent=recvpercent;
		this.whoget=whoget;
		this.whogetnickname=whogetNick;
	}
	public byte[] getAvatar() {
		return avatar;
	}
	public Integer getCid() {
		return cid;
	}
	public Integer getContentid() {
		return contentid;
	}
	public String getImagepath() {
		return imagepath;
	}
	public String getNick() {
		return nick;
	}
	public Integer getRead() {
		return read;
	}
	public Long getRecid() {
		return recid;
	}
	public Integer getRecvpercent() {
		return recvpercent;
	}
	public String getText() {
		return text;
	}
	public Long getTime() {
		return time;
	}
	public Integer getUid() {
		return uid;
	}
	public String getVideopath() {
		return videopath;
	}
	public byte[] getVoice() {
		return voice;
	}
	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}
	public void setCid(Integer cid) {
		this.cid = cid;
	}
	public void setContentid(Integer contentid) {
		this.contentid = contentid;
	}
	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public void setRead(Integer read) {
		this.read = read;
	}
	public void setRecid(Long recid) {
		this.recid = recid;
	}
	public void setRecvpercent(Integer recvpercent) {
		this.recvpercent = recvpercent;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public void setUid(Integer uid) {
		this.uid = uid;
	}
	public void setVideopath(String videopath) {
		this.videopath = videopath;
	}
	public void setVoice(byte[] voice) {
		this.voice = voice;
	}
}
