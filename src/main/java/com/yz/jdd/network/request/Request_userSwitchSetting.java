package com.yz.jdd.network.request;

/**
 * 播报开关: one switch type of the broadcast shop set to OPEN or CLOSED.
 */
public class Request_userSwitchSetting {
    private String switchType;
    private String switchSet;

    public void setSwitchType(String switchType) {
        this.switchType = switchType;
    }

    public void setSwitchSet(String switchSet) {
        this.switchSet = switchSet;
    }
}
