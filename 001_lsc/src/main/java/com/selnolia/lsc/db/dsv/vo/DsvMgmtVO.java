/*
 * A Lombok bean for one user's layout row. data holds the layout JSON as a single unparsed string.
 */
package com.selnolia.lsc.db.dsv.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * The network map (DSV) layout of one user: the layout JSON in data, kept per createUser.
 */
@Getter
@Setter
public class DsvMgmtVO {
	private String data;
	private String createUser;
	private String createDate;
	private String lastupdateUser;
	private String lastUpdate;
}
