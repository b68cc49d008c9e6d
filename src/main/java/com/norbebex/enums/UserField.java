/*
 * Constants for user fields, each carrying the camel-case string that it exposes through the
 * EntityField contract.
 */
package com.norbebex.enums;

import com.norbebex.interfaces.EntityField;

public enum UserField implements EntityField {

    /**
     * The trailing numbers count the constants from one, but nothing reads them, so ordinal()
     * still starts at zero and does not equal them.
     */
    USERNAME("userName"),//1
    USERPASS("userPass"),//2
    MAIL("mail"),//3
    CMAIL("cmail"),//4
    NAME("name"),//5
    LAST_F("lastF"),//6
    LAST_M("lastM"),//7
    PIC("pic"),//8
    BIRTHDATE("birthDate"),//9
    FULL_AGE("fullAge"),//10
    REGISTERDATE("registerDate"),//11
    LASTLOGINDATE("lastLoginDate"),//12
    AGE("age"),//13
    TOKEN("token"),//14
    ROL("rol"),//15
    OUID("ouid"),//16
    USER("user"),//17
    REGISTER_OPTION("registerOption"),//18
    AES_KEY("aesKey"), //19
    GENRE("genre"),//20
    PHONE_NUMBERS("phoneNumbers"),//21
    KEY("key"),//22
    BK("bk"),//23
    PRINCIPAL_ADDRESS("principalAddress");//24
    /**
     * Set once by the constructor and never reassigned, so getName always returns the same string
     * for a given constant.
     */
    private String name;

    private UserField(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
