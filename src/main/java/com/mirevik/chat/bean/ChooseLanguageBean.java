/*
 * Holds one entry of a language choice list: a display name, a short language code, and a checked
 * flag that starts false and changes only through setChecked.
 */
package com.mirevik.chat.bean;

/**
 * 语言选择列表的一项：显示名称、语言代码、是否选中
 */
public class ChooseLanguageBean {

	private String name;
	private String simple_name;
	private boolean checked;

	public ChooseLanguageBean(String name, String simple_name) {
		this.name = name;
		this.simple_name = simple_name;
	}

	public String getName() {
		return name;
	}

	public String getSimple_name() {
		return simple_name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
