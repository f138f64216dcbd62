package com.selnolia.lsc.monitor.plugin2.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * MOD result value management object. 
 */
public class ModValueObject {

	/** Name. */
	private String name;

	/** Secondary Name. */
	private String sndName;

	/** Value type. */
	private int valueType;

	/** Value. */
	private String value;

	/** Scientific Format. */
	private String scientificFormat = "";

	/** 判定画面で表示に使用されているか？. */
	private String displayUsed = "";

	/**
	 * Constructor 
	 * Set default value.
	 */
	public ModValueObject() {
		
	}
	
	/**
	 * Constructor 
	 * Set default value.
	 *
	 * @param format format
	 */
	public ModValueObject(String format) {
		this.scientificFormat = format;
	}

	/**
	 * get Value.
	 *
	 * @return Value
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * set Value.
	 *
	 * @param value Value
	 */
	public void setValue(String value) {
		// A null format and the default "" format both round half-up to a whole number.
		if (this.scientificFormat == null) {
			this.value = this.setScientificChangeValueWithNullFormat(value);
			return;
		}
		this.value = this.setScientificChangeValue(value, this.scientificFormat);
	}

	/**
	 * set Value.
	 *
	 * @param value Value
	 * @param enableScientificChange is enable ScientificChange
	 */
	public void setValue(String value, boolean enableScientificChange) {
		// With false, the value is stored exactly as given.
		if (!enableScientificChange) {
			this.value = value;
			return;
		}
		this.setValue(value);
	}

	/**
	 * get ValueType.
	 *
	 * @return ValueType
	 */
	public int getValueType() {
		return valueType;
	}

	/**
	 * set ValueType.
	 *
	 * @param value ValueType
	 */
	public void setValueType(int value) {
		this.valueType = value;
	}

	/**
	 * get name.
	 *
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * set Name.
	 *
	 * @param value Name
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * get sndName.
	 *
	 * @return sndName
	 */
	public String getSndName() {
		return this.sndName;
	}

	/**
	 * set sndName.
	 *
	 * @param value sndName
	 */
	public void setSndName(String value) {
		this.sndName = value;
	}

	/**
	 * get displayUsed.
	 *
	 * @return displayUsed
	 */
	public String getDisplayUsed() {
		return this.displayUsed;
	}
	/**
	 * set displayUsed.
	 *
	 * @param displayUsed String
	 */
	public void setDisplayUsed(String displayUsed) {
		this.displayUsed = displayUsed;
	}

	/**
	 * To String.
	 *
	 * @return name=value
	 */
	@Override
	public String toString() {
		String out = this.name + "=" + this.value;
		return out;
	}



	/**
	 * Set Scientific Change value. Eg of the format: 0.001@%.3f@D4. <br>
	 * 1. multiply by 0.001 <br>
	 * 2. format the output as %.3f <br>
	 * 3. round to the given number of decimal places: D rounds DOWN (to one place fewer),
	 *   U rounds UP, H rounds HALF_UP. A zero fraction is removed.
	 *
	 * @param value original value
	 * @param format format config
	 * @return string value that has Scientific Change
	 */
	private String setScientificChangeValue(String value, String format) {
		// Example: "1234" with "0.001@%.3f@H2" gives 1.234, then 1.23. With D2 it gives 1.2, and
		// with U2 it gives 1.24.
		if (StringUtils.isEmpty(format)) {
			return this.setScientificChangeValueWithNullFormat(value);
		}

		if (StringUtils.isEmpty(value)) {
			return "";
		}

		BigDecimal v;

		try {
			v = NumberUtils.createBigDecimal(value);
		} catch (NumberFormatException e) {
			// Non-numeric input, or a non-numeric multiplier, leaves the value unchanged.
			return value;
		}

		String[] params = format.split("@");

		if (params.length >= 1) {
			String p = params[0];
			if (!p.isEmpty()) {
				try {
					v = v.multiply(NumberUtils.createBigDecimal(p));
				} catch (NumberFormatException e) {
					return value;
				}
			}
		}

		if (params.length >= 2) {
			// format the output
			String p = params[1];
			if (!StringUtils.isEmpty(p)) {
				String fmtVal = String.format(p, v);

				try {
					v = NumberUtils.createBigDecimal(fmtVal);
				} catch (NumberFormatException e) {
					// If the pattern produces non-numeric text, that text is the result as it
					// stands.
					return fmtVal;
				}
			}
		}

		if (params.length >= 3) {
			// round to the given decimal places
			String p = params[2];

			String vstr = String.valueOf(v);
			String[] tmp = vstr.split("\\.");

			// The letter is stripped before parsing. A missing or non-numeric digit count parses
			// as 0.
			int pointDigitNumber = NumberUtils.toInt(p.replaceAll("D|U|H", ""));

			// Rounding applies only when the string form has exactly one '.'. Forms such as "1E+3"
			// are left unrounded.
			if (tmp.length == 2) {
				if (p.startsWith("U")) {
					v = v.setScale(pointDigitNumber, RoundingMode.UP);
				}

				if (p.startsWith("D")) {
					// D keeps one place fewer than given: D2 on 1.234 gives 1.2.
					v = v.setScale(pointDigitNumber - 1, RoundingMode.DOWN);
				}

				if (p.startsWith("H")) {
					v = v.setScale(pointDigitNumber, RoundingMode.HALF_UP);
				}

				// if remaining fraction is zero, remove fraction.
				long decimalPart = v.longValue();
				// A whole-number result loses its fraction: 2.00 becomes "2".
				double pointPart = v.doubleValue() - Math.floor(v.doubleValue());

				if (pointPart == 0) {
					return String.valueOf(decimalPart);
				}

			}

		}

		value = String.valueOf(v);
		return value;
	}


	/**
	 * format value if format is null. <br>
	 * 1.rounding half up.<br>
	 * 2.remove the last zero<br>
	 * 
	 * @param value original value
	 * @return rounded value
	 */
	private String setScientificChangeValueWithNullFormat(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}

		// Values without a '.' are returned unchanged, for example "10" or "1E3".
		if (!this.hasDecimalPoint(value)) {
			return value;
		}

		BigDecimal decimalValue ;
		try {
			decimalValue = new BigDecimal(value)
					.stripTrailingZeros();
		} catch (Exception e) {
			return value;
		}

		// "2.50" becomes "3" and "-2.5" becomes "-3", because HALF_UP rounds away from zero.
		return decimalValue.setScale(0, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * the string has decimal point.
	 * @param text original value
	 * @return true if the text has decimal point
	 */
	private boolean hasDecimalPoint(String text) {
		if (StringUtils.isEmpty(text)) {
			return false;
		}
		return text.contains(".");
	}

	/**
	 * Get JSON object converted from MOD value object.
	 *
	 * @return JSON object.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {

		JSONObject json = new JSONObject();

		if (this.name != null) {
			json.put("name", this.name);
		}
		if (this.sndName != null) {
			json.put("sndName", this.sndName);
		}
		if (this.value != null) {
			json.put("value", this.value);
		}
		if (this.scientificFormat != null) {
			json.put("scientificFormat", this.scientificFormat);
		}
		if (this.displayUsed != null) {
			json.put("displayUsed", this.displayUsed);
		}
		// valueType is always written, 0 if never set. The other fields are left out when null.
		json.put("valueType", this.valueType);
		return json;
	}

}
