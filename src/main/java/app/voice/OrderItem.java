/*
 * Holds one speech announcement: setContent keeps the raw text and, when it looks like a JSON
 * object, parses it with Gson into a private Payment whose fields the getters expose. A parse
 * failure is logged and the content is then treated as plain text, so the payment getters return
 * null for such items.
 */
package app.voice;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Serializable;

import util.LogUtil;

/**
 * 一条语音播报。内容 (setContent) 是要读的文字，如 "收款失败"；或是一笔收款的消息，一个 JSON 对象:
 * {"orderId": 订单号, "amount": 金额, 如 "12.50", 撤销的订单为 "0", "amountText": 读出的金额, 如 "12.50元",
 * "firstChannel": 支付渠道, "achievedTime": 到账时间, "text": 要读的文字}，各字段都可缺。
 * 读的是文字本身；收款则读它的 text，没有 text 时读 "收款<金额>元"。
 */
public class OrderItem implements Serializable {

    /**
     * One Gson instance is reused for every parse; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    private String content;
    /**
     * Null whenever content is not a parsed payment; reset on every setContent so an old payment
     * never outlives its text.
     */
    private Payment payment;

    /**
     * Field names match the JSON keys, which Gson maps by name; it stays Serializable because
     * OrderItem holds it.
     */
    private static class Payment implements Serializable {
        String orderId;
        String amount;
        String amountText;
        String firstChannel;
        String achievedTime;
        String text;
    }

    public void setContent(String content) {
        this.content = content;
        payment = null;
        // Only text starting with "{" after trimming is parsed, so plain text such as 收款失败 never
        // reaches Gson.
        if (content != null && content.trim().startsWith("{")) {
            try {
                payment = GSON.fromJson(content, Payment.class);
            } catch (JsonParseException e) {
                LogUtil.e("OrderItem: not a payment, spoken as it is: " + e);
            }
        }
    }

    public String getContent() {
        return content;
    }

    public String getSpeechText() {
        if (payment == null) {
            return content;
        }
        // Example: {"amount":"12.50"} with no text is read as 收款12.50元; a text field replaces that
        // sentence.
        return payment.text != null ? payment.text : "收款" + payment.amount + "元";
    }

    public String getOrderId() {
        return payment == null ? null : payment.orderId;
    }

    public String getAmount() {
        return payment == null ? null : payment.amount;
    }

    public String getAmountText() {
        return payment == null ? null : payment.amountText;
    }

    public String getFirstChannel() {
        return payment == null ? null : payment.firstChannel;
    }

    public String getAchievedTime() {
        return payment == null ? null : payment.achievedTime;
    }
}
