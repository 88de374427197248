/*
 * Bean for a message on the device's topics: an outer id and type, and a nested Data with its own
 * type and content. Data and the data field have getters only, so they are filled by
 * deserialization, while the outer id and type can also be set on a message being built.
 */
package com.taldarel.iot.mqtt.data;

/** A message on the device's topics: {"id", "type", "data": {"type", "content"}}. */
public class Payload {
    private String id;
    private String type;
    private Data data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String type;
        private String content;

        public String getType() {
            return type;
        }

        public String getContent() {
            return content;
        }
    }
}
