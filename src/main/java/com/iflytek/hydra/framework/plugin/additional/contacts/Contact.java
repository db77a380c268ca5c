/*
 * Mutable name and phone-number holder; toString quotes both fields and prints null as null, e.g.
 * Contact{name='A', phoneNum='null'}.
 */
package com.iflytek.hydra.framework.plugin.additional.contacts;

public class Contact {

    private String name;
    private String phoneNum;

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @Override
    public String toString() {
        return "Contact{name='" + name + "', phoneNum='" + phoneNum + "'}";
    }
}
