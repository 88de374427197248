package com.yz.jdd.network.response;

import java.util.List;

/**
 * 一种播报开关的设置: switchType (QRCODE_VOICE, PC_COLLECTION_VOICE, POS_COLLECTION_VOICE,
 * SMART_BOX_COLLECTION_VOICE, MKL_COLLECTION_VOICE, BOX_COLLECTION_VOICE), switchSet OPEN or CLOSED, and
 * limitation: 0 announces every code or device of the type, 1 only those whose ids are in limitationList.
 */
public class Response_UserSwitchSetting {
    private String switchType;
    private String switchSet;
    private int limitation;
    private List<String> limitationList;

    public String getSwitchType() {
        return switchType;
    }

    public String getSwitchSet() {
        return switchSet;
    }

    public int getLimitation() {
        return limitation;
    }

    public List<String> getLimitationList() {
        return limitationList;
    }
}
