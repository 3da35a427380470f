/*
 * Plain holder pairing an int type with string content, with no logic.
 */
package com.renreren.talker.model;

public class CodeModel {

    public int type;

    public String content;
}
