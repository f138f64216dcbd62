/*
 * Carries one registered device between the database layer and callers: its parent group, name,
 * address and type, maker, model and OS identifiers, SNMP credentials and settings, log retention
 * values, icon and display order. Defaults come from field initializers and the constructor, so a
 * fresh object starts at SNMP version 1, security level noAuthNoPriv, zero protocol codes and
 * empty maker, model and OS text. The integer SNMP settings also have String setter overloads that
 * parse text, so form or mapper input can be passed as strings.
 */
package com.selnolia.lsc.db.grpdev.vo;

import com.selnolia.lsc.utils.date.DateUtil;

import org.apache.commons.lang.math.NumberUtils;
import org.snmp4j.security.SecurityLevel;

public class DeviceMgmtVO {

	/**
	 * Kept as Integer so it can be unset; getGroupId turns null into 0 and setGroupId only accepts
	 * a primitive, so once set it cannot return to null.
	 */
	private Integer		groupId			= null;//親グループID
	private String		groupName;//親グループのグループ名
	private Integer		deviceId;//登録デバイスID
	private String		deviceName;//デバイス名
	private String		deviceIp;//IP
	private String		timezone;//タイムゾーン

	private String		deviceType;//デバイスタイプ
	private String		deviceTypeName;

	/**
	 * The maker, model and OS groups each pair a numeric ID with a name and OID; they default to 0
	 * and empty strings rather than null.
	 */
	private long		deviceMakerId = 0; //メーカーID
	private String		deviceMakerName = ""; //メーカー名
	private String		deviceMakerOid = ""; //メーカーOID

	private long		deviceCodeId = 0; //機種ID
	private String		deviceCodeName = ""; //機種名
	private String		deviceCodeOid = ""; //機種OID

	private long		deviceOsId = 0; //OS種別ID
	private String		deviceOsName = ""; //OS種別名
	private String		deviceOsOid = ""; //OS種別OID

	private String		sysObjectId;//SysObjectID
	private String		ping;
	private String		monitorInterval;
	private String		community;//community名

	/**
	 * Starts at 1; the String setter overload replaces it with 0 for text that does not parse.
	 */
	private int			snmpVersion = 1; //SNMPバージョン
	/**
	 * Holds the ordinal of an SNMP4J SecurityLevel constant, as set in the constructor; the int
	 * setters store any number unchecked.
	 */
	private int			snmpSecurityLevel; //セキュリティレベル
	private String		snmpUserId; //ユーザ名
	private int			snmpAuthProtocol = 0; //認証プロトコル
	private String		snmpAuthPassword; //認証パスワード
	private int			snmpPrivProtocol; //暗号化方式
	private String		snmpPrivPassword; //暗号化パスワード
	private String		snmpContextname; //コンテキスト
	private String		snmpEngineid; //エンジンID

	/**
	 * Both retention counts are set to 0 by the constructor; no range is enforced by the setters.
	 */
	private int			watchLogKeepDay;//監視ログ保存期間 
	private int			collLogKeepDay;//収集ログ保存期間 

	private String		collLogKeepUnit;//ログ収集周期
	private String		collLogKeepCond;//ログ収集設定

	/**
	 * icon and iconPath are independent strings; nothing here keeps the path in step with the
	 * icon.
	 */
	private String		icon;//デバイスタイプアイコン

	private String		iconPath; //デバイスタイプアイコンのパス

	private String		modDate;//更新日時
	private String		regDate;//登録日時
	private String		del;//削除フラグ

	/**
	 * Defaults to false; read through getAvail rather than an is-prefixed getter.
	 */
	private boolean     avail;//利用有無(true:利用可能,false:利用不可能)

	private Integer     orderNo;//表示順序
	private String    	customDsv;//コンフィグレーションファイル用可変長ステータス監視名

	/**
	 * Fills defaults the field initializers leave open: security level, privacy protocol 0, empty
	 * context name and engine ID, zero retention days, and a registration timestamp.
	 */
	public DeviceMgmtVO() {
		this.snmpSecurityLevel = SecurityLevel.noAuthNoPriv.ordinal();
		this.snmpPrivProtocol = 0;
		this.snmpContextname = "";
		this.snmpEngineid = "";
		this.watchLogKeepDay = 0;
		this.collLogKeepDay = 0;
		// regDate receives whatever DateUtil.getCurrentDate returns for this pattern at
		// construction, so a new object already carries a timestamp unless setRegDate overwrites
		// it.
		this.regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Returns 0 when no group ID was set, so callers cannot tell an unset group from group 0.
	 */
	public int getGroupId() {
		return groupId == null ? 0 : groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * deviceId stays null until set, unlike groupId whose getter hides null.
	 */
	public Integer getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public String getTimezone() {
		return timezone;
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceIp() {
		return deviceIp;
	}
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public String getPing() {
		return ping;
	}
	public void setPing(String ping) {
		this.ping = ping;
	}

	public String getRegDate() {
		return regDate;
	}
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getCommunity() {
		return community;
	}
	public void setCommunity(String community) {
		this.community = community;
	}

	public String getDel() {
		return del;
	}
	public void setDel(String del) {
		this.del = del;
	}

	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}
	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	public long getDeviceMakerId() {
			return deviceMakerId;
		}
		public void setDeviceMakerId(long deviceMakerId) {
			this.deviceMakerId = deviceMakerId;
		}

		public String getDeviceMakerName() {
			return deviceMakerName;
		}
		public void setDeviceMakerName(String deviceMakerName) {
			this.deviceMakerName = deviceMakerName;
		}

		public String getDeviceMakerOid() {
			return deviceMakerOid;
		}
		public void setDeviceMakerOid(String deviceMakerOid) {
			this.deviceMakerOid = deviceMakerOid;
		}

		public long getDeviceCodeId() {
			return deviceCodeId;
		}
		public void setDeviceCodeId(long deviceCodeId) {
			this.deviceCodeId = deviceCodeId;
		}

		public String getDeviceCodeName() {
			return deviceCodeName;
		}
		public void setDeviceCodeName(String deviceCodeName) {
			this.deviceCodeName = deviceCodeName;
		}

		public String getDeviceCodeOid() {
			return deviceCodeOid;
		}
		public void setDeviceCodeOid(String deviceCodeOid) {
			this.deviceCodeOid = deviceCodeOid;
		}

		public long getDeviceOsId() {
			return deviceOsId;
		}
		public void setDeviceOsId(long deviceOsId) {
			this.deviceOsId = deviceOsId;
		}

		public String getDeviceOsName() {
			return deviceOsName;
		}
		public void setDeviceOsName(String deviceOsName) {
			this.deviceOsName = deviceOsName;
		}

		public String getDeviceOsOid() {
			return deviceOsOid;
		}
		public void setDeviceOsOid(String deviceOsOid) {
			this.deviceOsOid = deviceOsOid;
		}

	public String getModDate() {
				return modDate;
			}
	public void setModDate(String modDate) {
				this.modDate = modDate;
			}

	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSysObjectId() {
		return sysObjectId;
	}
	public void setSysObjectId(String sysObjectId) {
		this.sysObjectId = sysObjectId;
	}

	public String getMonitorInterval() {
				return monitorInterval;
			}
	public void setMonitorInterval(String monitorInterval) {
				this.monitorInterval = monitorInterval;
			}

	public String getSnmpUserId() {
		return snmpUserId;
	}
	public void setSnmpUserId(String snmpUserId) {
		this.snmpUserId = snmpUserId;
	}

	public int getSnmpVersion() {
			return snmpVersion;
	}
	public void setSnmpVersion(int snmpVersion) {
			this.snmpVersion = snmpVersion;
	}
	/**
	 * NumberUtils.toInt yields 0 for null, empty or non-numeric text, so "2" gives 2 while "v2" or
	 * null gives 0 and drops the default of 1.
	 */
	public void setSnmpVersion(String snmpVersion) {
			this.snmpVersion = NumberUtils.toInt(snmpVersion);
	}

	public int getSnmpAuthProtocol() {
		return snmpAuthProtocol;
	}
	public void setSnmpAuthProtocol(int snmpAuthProtocol) {
		this.snmpAuthProtocol = snmpAuthProtocol;
	}
	/**
	 * Parses like the other String overloads: unparseable text stores 0.
	 */
	public void setSnmpAuthProtocol(String snmpAuthProtocol) {
		this.snmpAuthProtocol = NumberUtils.toInt(snmpAuthProtocol);
	}

	public String getSnmpAuthPassword() {
		return snmpAuthPassword;
	}
	public void setSnmpAuthPassword(String snmpAuthPassword) {
		this.snmpAuthPassword = snmpAuthPassword;
	}

	public int getSnmpPrivProtocol() {
        return snmpPrivProtocol;
    }
	public void setSnmpPrivProtocol(int snmpPrivProtocol) {
        this.snmpPrivProtocol = snmpPrivProtocol;
    }

	/**
	 * "3" stores 3; null or non-numeric text stores 0.
	 */
	public void setSnmpPrivProtocol(String snmpPrivProtocol) {
        this.snmpPrivProtocol = NumberUtils.toInt(snmpPrivProtocol);
    }

	public String getSnmpPrivPassword() {
        return snmpPrivPassword;
    }
	public void setSnmpPrivPassword(String snmpPrivPassword) {
        this.snmpPrivPassword = snmpPrivPassword;
    }

	public String getSnmpContextname() {
        return snmpContextname;
    }
	public void setSnmpContextname(String snmpContextname) {
        this.snmpContextname = snmpContextname;
    }

	public String getSnmpEngineid() {
        return snmpEngineid;
    }
	public void setSnmpEngineid(String snmpEngineid) {
        this.snmpEngineid = snmpEngineid;
    }

	/**
	 * Writes the same field as setSnmpSecurityLevel under another property name; both setters
	 * reach snmpSecurityLevel.
	 */
	public void setSnmpLevel(int snmpLevel) {
		this.snmpSecurityLevel = snmpLevel;
	}
	public int getSnmpSecurityLevel() {
		return snmpSecurityLevel;
	}
	public void setSnmpSecurityLevel(int snmpSecurityLevel) {
		this.snmpSecurityLevel = snmpSecurityLevel;
	}
	/**
	 * A String such as "3" stores 3; text that does not parse stores 0, not the constructor's
	 * default ordinal.
	 */
	public void setSnmpSecurityLevel(String snmpSecurityLevel) {
		this.snmpSecurityLevel = NumberUtils.toInt(snmpSecurityLevel);
	}

	public int getWatchLogKeepDay() {
		return watchLogKeepDay;
	}
	public void setWatchLogKeepDay(int watchLogKeepDay) {
		this.watchLogKeepDay = watchLogKeepDay;
	}

	public int getCollLogKeepDay() {
		return collLogKeepDay;
	}
	public void setCollLogKeepDay(int collLogKeepDay) {
		this.collLogKeepDay = collLogKeepDay;
	}

	public String getCollLogKeepUnit() {
		return collLogKeepUnit;
	}
	public void setCollLogKeepUnit(String collLogKeepUnit) {
		this.collLogKeepUnit = collLogKeepUnit;
	}

	public String getCollLogKeepCond() {
		return collLogKeepCond;
	}
	public void setCollLogKeepCond(String collLogKeepCond) {
		this.collLogKeepCond = collLogKeepCond;
	}

	public String getIconPath() {
        return iconPath;
    }
	public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

	/**
	 * Returns false unless setAvail(true) was called.
	 */
	public boolean getAvail() {
		return avail;
	}
	public void setAvail(boolean avail) {
		this.avail = avail;
	}

	/**
	 * May be null, since no default is assigned.
	 */
	public Integer getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(Integer orderNo) {
		this.orderNo = orderNo;
	}

	/**
	 * Passed through unchanged; no default, so it stays null until set.
	 */
	public String getCustomDsv() {
		return customDsv;
	}
	public void setCustomDsv(String customDsv) {
		this.customDsv = customDsv;
	}
	
}
