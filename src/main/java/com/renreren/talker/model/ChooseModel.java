/*
 * Holds a choice whose type is one of the three constants 0 to 2, plus an id and optionally a
 * department id.
 */
package com.renreren.talker.model;

public class ChooseModel {

    public static final int TYPE_DEPARTMENT_ADD = 0;

    public static final int TYPE_DEPARTMENT_DELETE = 1;

    public static final int TYPE_TEAM_ADMIN_CHOOSE = 2;

    public ChooseModel(int type, String id, String id_department) {
        this.type = type;
        this.id = id;
        this.id_department = id_department;
    }

    /**
     * Leaves id_department null.
     */
    public ChooseModel(int type, String id) {
        this.type = type;
        this.id = id;
    }

    public int type;

    public String id;

    public String id_department;
}
