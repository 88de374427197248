/*
 * Holds the signed-in user's role, name, mobile, code and affiliation as strings; with no setters
 * or constructor, other code only reads them through the getters.
 */
package com.yz.jdd.module.main.entity;

/**
 * 用户信息 of the signed-in user.
 */
public class UserInfoBean {
    private String roleId;
    private String roleName;
    private String name;
    private String mobile;
    private String code;
    private String affiliationName;

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCode() {
        return code;
    }

    public String getAffiliationName() {
        return affiliationName;
    }
}
