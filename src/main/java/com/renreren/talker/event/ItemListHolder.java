/*
 * Wraps a list of MessageWrapper objects in one public, initially null field.
 */
package com.renreren.talker.event;

import com.renreren.talker.item.MessageWrapper;

import java.util.List;

public class ItemListHolder {
    public List<MessageWrapper> items;
}
