/*
 * A base control that turns key presses into numeric events for its listener. dispatchKey reads
 * Input.keyCode, or Input.altKeyCode when useAltKeys is false, and maps keys 8, 98 and 99 to
 * fireKey, rightKey and leftKey. It passes the value to fireEvent, which drops -1, so disableKeys
 * silences every key. Subclasses such as Panel override paint, handleInput and isPointerOver.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 是所有控件的基类。 包括面板和普通的小部件。
 */
public class Widget {

    /**
     * 用于绘制的字体
     */
    public Font font;

    /**
     * 标志是否显示
     */
    public boolean visible;
    /**
     * 标志是否激活
     */
    private boolean active;
    /**
     * 主按钮响应码
     */
    public int primaryKey;
    /**
     * 辅助按钮响应码
     */
    public int secondaryKey;
    /**
     * 左软键响应码
     */
    public int leftKey;
    /**
     * 右软键响应码
     */
    public int rightKey;
    /**
     * 按键 8 的响应码
     */
    private int fireKey;
    /**
     * 看true标志按系统默认按键
     */
    public boolean useAltKeys;
    /**
     * 事件侦听器
     */
    public Listener listener;

    /**
     * fireKey copies leftKey only here, so later changes to leftKey do not reach key 8;
     * disableKeys clears it too.
     */
    public Widget() {
        visible = true;
        active = true;

        primaryKey = 1;
        secondaryKey = 2;
        leftKey = -2;
        rightKey = -3;
        fireKey = leftKey;
        useAltKeys = true;
    }

    /**
     * 设置绘制字体（如有）
     */
    public void paint(Graphics g) {
        if (font != null) {
            g.setFont(font);
        }
    }

    /**
     * 按下选定或软按钮时激活
     */
    public void handleInput() {
        dispatchKey();
    }

    public void onShow() {

    }


    /**
     * 根据按下的软键发送事件
     */
    public void handleSoftKeys() {
        // The left soft key is checked first, so if both tests are true only leftKey is sent.
        if (Fonts.isLeftSoftKey()) {
            fireEvent(false, leftKey);
        } else if (Fonts.isRightSoftKey()) {
            fireEvent(false, rightKey);
        }
    }

    /**
     * 发送用户事件
     *
     * @param forced 为 true 且控件处于激活状态时不发送事件
     */
    public void fireEvent(boolean forced, int value) {
        // The event goes out unless the call is forced on an active widget; the value -1 is never
        // sent, whether or not a listener is set.
        if ((!active || !forced) && listener != null && value != -1) {
            listener.onItemEvent(this, value);
        }
    }

    /**
     * 将按键事件分派到正确的操作
     */
    public final void dispatchKey() {
        int keyToCheck = Input.keyCode;
        if (!useAltKeys) {
            keyToCheck = Input.altKeyCode;
        }

        switch (keyToCheck) {
            case 8:
                fireEvent(false, fireKey);
                return;
            case 98:
                fireEvent(false, rightKey);
                // break and return end the same way here, since nothing follows the switch.
                break;
            case 99:
                fireEvent(false, leftKey);
                return;
            default:
        }

    }

    /**
     * 禁用所有按键响应
     */
    public final void disableKeys() {
        secondaryKey = -1;
        primaryKey = -1;
        rightKey = -1;
        leftKey = -1;
        fireKey = -1;
    }

    /**
     * 如果指针移动到小部件上，则返回 true
     */
    public boolean isPointerOver() {
        return false;
    }
}
