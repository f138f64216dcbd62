/*
 * A Lombok bean for one menu row, with a getter and setter for each field.
 */
package com.selnolia.lsc.db.menu.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * One menu row of menu.info. Main menus have no parent; sub menus name their main menu in
 * menuParent and carry the page URL as req.getRequestURI() gives it. menuName is not stored: it
 * comes from the message key "lsc.menu.menu_" + menuId.
 */
@Getter
@Setter
public class MenuMgmtVO {
	/**
	 * The level codes are strings, like menuLevel itself: "1" marks a main menu and "2" a sub
	 * menu.
	 */
	public static final String MENU_LEVEL_MAIN = "1";
	public static final String MENU_LEVEL_SUB = "2";

	private String menuId;
	private String menuParent;
	private String menuLevel;
	private String menuUrl;
	private String menuName;
}
