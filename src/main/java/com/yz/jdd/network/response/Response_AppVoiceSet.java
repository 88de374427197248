package com.yz.jdd.network.response;

import com.yz.jdd.module.settings.model.Shop;

import java.util.List;

/**
 * 语音播报设置: the broadcast shop (shopList, empty until one is set), its switch settings, and the
 * personalization setting (escapeWarnSwitch OPEN or CLOSED: the order-cancel announcement).
 */
public class Response_AppVoiceSet {
    private List<Shop> shopList;
    private List<Response_UserSwitchSetting> userSwitchSettings;
    private PersonalizationSetting personalizationSetting;

    public List<Shop> getShopList() {
        return shopList;
    }

    public List<Response_UserSwitchSetting> getUserSwitchSettings() {
        return userSwitchSettings;
    }

    public PersonalizationSetting getPersonalizationSetting() {
        return personalizationSetting;
    }

    public static class PersonalizationSetting {
        private String escapeWarnSwitch;

        public String getEscapeWarnSwitch() {
            return escapeWarnSwitch;
        }
    }
}
