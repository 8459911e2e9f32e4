/*
 * Holds seven on/off switches, one per kind of user action sensor. A build script sets them
 * through the one-argument methods, and the plugin reads them through the is-getters. A new flag
 * has to be added to all three constructors, equals, toString and hasActiveSensors together, since
 * each of them lists every field by hand.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;

/**
 * Flags for which user action sensors are active. All of them are on by default.
 */
public class UserActionSensors implements Serializable {

    private boolean click;
    private boolean itemClick;
    private boolean itemSelect;
    private boolean menuClick;
    private boolean pageChange;
    private boolean refresh;
    private boolean optionSelect;

    /**
     * The no-argument form switches every sensor on, so a configuration block only has to name the
     * sensors it turns off.
     */
    public UserActionSensors() {
        this(true, true, true, true, true, true, true);
    }

    /**
     * Copies the seven flags one by one into an independent object, so later setter calls on the
     * copy leave the source unchanged. A null source throws NullPointerException.
     */
    public UserActionSensors(UserActionSensors source) {
        this(source.click, source.itemClick, source.itemSelect, source.menuClick, source.pageChange,
                source.refresh, source.optionSelect);
    }

    public UserActionSensors(boolean click, boolean itemClick, boolean itemSelect, boolean menuClick,
            boolean pageChange, boolean refresh, boolean optionSelect) {
        this.click = click;
        this.itemClick = itemClick;
        this.itemSelect = itemSelect;
        this.menuClick = menuClick;
        this.pageChange = pageChange;
        this.refresh = refresh;
        this.optionSelect = optionSelect;
    }

    /**
     * Setters carry the bare sensor name without a set prefix, so a configuration block can call
     * click(false), as the tests do. Each setter overwrites only its own flag.
     */
    public void click(boolean click) {
        this.click = click;
    }

    public void itemClick(boolean itemClick) {
        this.itemClick = itemClick;
    }

    public void itemSelect(boolean itemSelect) {
        this.itemSelect = itemSelect;
    }

    public void menuClick(boolean menuClick) {
        this.menuClick = menuClick;
    }

    public void pageChange(boolean pageChange) {
        this.pageChange = pageChange;
    }

    public void refresh(boolean refresh) {
        this.refresh = refresh;
    }

    public void optionSelect(boolean optionSelect) {
        this.optionSelect = optionSelect;
    }

    public boolean isClick() {
        return click;
    }

    public boolean isItemClick() {
        return itemClick;
    }

    public boolean isItemSelect() {
        return itemSelect;
    }

    public boolean isMenuClick() {
        return menuClick;
    }

    public boolean isPageChange() {
        return pageChange;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public boolean isOptionSelect() {
        return optionSelect;
    }

    /**
     * Validation rejects user action monitoring that is enabled while this returns false.
     */
    boolean hasActiveSensors() {
        // Returns true as soon as one flag is set. For example, new UserActionSensors(false,
        // false, false, false, false, false, true) gives true through optionSelect alone, while
        // all seven false gives false.
        return click || itemClick || itemSelect || menuClick || pageChange || refresh || optionSelect;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UserActionSensors)) return false;
        UserActionSensors that = (UserActionSensors) other;
        // Compares all seven flags. Two objects made by the default constructor are equal, and a
        // copy equals its source until either one is changed.
        return this.click == that.click &&
                this.itemClick == that.itemClick &&
                this.itemSelect == that.itemSelect &&
                this.menuClick == that.menuClick &&
                this.pageChange == that.pageChange &&
                this.refresh == that.refresh &&
                this.optionSelect == that.optionSelect;
    }

    @Override
    public String toString() {
        return "UserActionSensors{" +
                "click=" + click +
                ", itemClick=" + itemClick +
                ", itemSelect=" + itemSelect +
                ", menuClick=" + menuClick +
                ", pageChange=" + pageChange +
                ", refresh=" + refresh +
                ", optionSelect=" + optionSelect +
                '}';
    }
}
