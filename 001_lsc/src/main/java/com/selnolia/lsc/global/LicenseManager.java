package com.selnolia.lsc.global;

import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.lic.License;
import com.selnolia.lsc.utils.lic.XorLicense;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 라이센스 정보를 관리함
 */
public class LicenseManager {
    private static final Logger LOG = LogManager.getLogger(LicenseManager.class);

    // 라이센스 정보
    private static License licenseInfo = null;

    // 서비스 정보
    private static XorLicense serviceLicense = null;

    // 서비스 사용 여부
    private static boolean subsisting = true;

    // 서비스 사용 가능 여부
    private static boolean licenseValid = false;

    // 라이선스 만료일 X일전
    private static long daysRemaining = 0l;

    /**
     * 라이센스 정보를 설정
     *
     * @param license
     */
    public static void setLicenseInfo(License license) {
        licenseInfo = license;
    }

    /**
     * 서비스 사용 가능 여부
     *
     * @return
     */
    public static boolean isServiceAvailable() {
        // False without a license or with type "cloud" in any case. Otherwise follows subsisting,
        // which starts true.
        if (licenseInfo == null)
            return false;
        else if (getLicenseType().equalsIgnoreCase("cloud"))
            return false;
        else
            return subsisting;
    }


    /**
     * 서비스 지속 여부 확인
     */
    public static boolean isSubsisting() {
        return subsisting;
    }


    /**
     * 서비스 지속 여부 지정
     */
    public static void setSubsisting(boolean isSubsist) {
        subsisting = isSubsist;
    }


    /**
     * 라이센스 유료버전 여부
     *
     * @return
     */
    public static boolean isPaid() {
        // An empty type, which includes having no license, or "free" in any case counts as unpaid.
        if (StringUtils.isEmpty(getLicenseType()) || getLicenseType().equalsIgnoreCase("free"))
            return false;
        else
            return true;
    }

    /**
     * 라이센스 시리얼
     *
     * @return
     */
    public static String getLicenseSerial() {
        if (licenseInfo == null)
            return "";
        else
            return licenseInfo.getSiteCode();
    }

    /**
     * 라이센스 소유자
     *
     * @return
     */
    public static String getLicenseHolder() {
        if (licenseInfo == null)
            return "";
        else
            return licenseInfo.getLcmCode();
    }

    /**
     * 라이센스 에디션
     *
     * @return
     */
    public static String getLicenseEdition() {
        if (licenseInfo == null)
            return "";
        else
            return licenseInfo.getType();
    }

    /**
     * 라이센스 ID
     *
     * @return
     */
    public static String getLicenseId() {
        if (licenseInfo == null)
            return "";
        else
            return licenseInfo.getLcmName();
    }

    /**
     * 라이센스 유형
     *
     * @return
     */
    public static String getLicenseType() {
        if (licenseInfo == null)
            return "";
        else
            return licenseInfo.getType();
    }

    /**
     * LSC 라이센스 정보를 지정
     *
     * @param license
     */
    @SuppressWarnings("deprecation")
	public static void setServiceLicense(XorLicense license) {
        // licenseValid is reset before the check, so a null license or a parse failure leaves it
        // false. daysRemaining is not reset on either path and keeps its previous value.
        serviceLicense = license;
        licenseValid = false;
        if (serviceLicense != null) {
            try {
                // 동일 만료일의 경우 만료 전으로 간주하기 위해 날짜의 비교시
                // 시간, 분, 초 등 시간 정보를 제거하는 과정이 필요함
                Date endDate = DateUtil.stringToDate(serviceLicense.getDateCompact(), "yyyyMMdd", Locale.getDefault());
                Date curDate = DateUtil.stringToDate(DateUtil.getCurrentDate("yyyyMMdd"), "yyyyMMdd", Locale.getDefault());
                // 현재 날짜가 포함되어야 하므로 비교하여 endDate가 같거나 크면 true
                if(endDate.compareTo(curDate) >= 0)
                    licenseValid = true;
                // Only set when both dates parse. isProLicense and isPromotionEnding read it.
                daysRemaining = DateUtil.diffDaysOfDate(curDate, endDate);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 유료 서비스 라이센스 상태인지 확인
     * @return
     */
    public static boolean hasServiceLicense() {
        return serviceLicense != null;
    }

    /**
     * 유료 서비스 라이센스 유무 확인
     * 유료 라이센스 유형이면서 라이센스 유효기간이 만료되지 않았을 경우에만 유료 사용자로 판단한다.
     * @return
     */
    public static boolean isPaidActive() {
        // True only with a valid, unexpired service license whose type is not empty, "free" or
        // "promotion". With no service license, licenseValid is false, so this is false.
        if(isLicenseValid()
                && !getServiceLicenseType().isEmpty()
                && !getServiceLicenseType().equalsIgnoreCase("free")
                && !getServiceLicenseType().equalsIgnoreCase("promotion"))
            return true;
        return false;
    }

    /**
     * Pro-unlimited 및 프로모션 Pro-unlimited 사업자인지 확인
     *
     * @return
     */
    public static boolean isProLicense() {
        // "pro-unlimited" qualifies regardless of expiry. "promotion" qualifies only while
        // daysRemaining is not negative. Type checks ignore case.
        if(hasServiceLicense()) {
            if(getServiceLicenseType().equalsIgnoreCase("pro-unlimited")) {
                return true;
            } else if(getServiceLicenseType().equalsIgnoreCase("promotion") && daysRemaining >= 0 ){
                return true;
            }
        }
        return false;
    }


    /**
     * Pro-unlimited 및 프로모션 Pro-unlimited 의 경우 만료후 1월의 grace period사용자인지 확인
     *
     * @return
     */
    public static boolean isWithinGracePeriod() {
        // Only for pro-unlimited or promotion. True while valid. After expiry, true while the end
        // date is not earlier than the date from DateUtil.getMonthAgoDate. False if either date
        // fails to parse.
        if(hasServiceLicense() && (getServiceLicenseType().equalsIgnoreCase("pro-unlimited") ||
                                    getServiceLicenseType().equalsIgnoreCase("promotion"))) {
        	if(isLicenseValid()) {
        		return true;
        	} else {
        		XorLicense lscLicense = getServiceLicense();
        		try {
            		Date lscLicenseEndDate = DateUtil.stringToDate(lscLicense.getDateCompact(), "yyyyMMdd", Locale.getDefault());
                    Date oneMonthDate = DateUtil.stringToDate(DateUtil.getMonthAgoDate("yyyyMMdd"), "yyyyMMdd", Locale.getDefault());
	                if(lscLicenseEndDate.compareTo(oneMonthDate) < 0) {
	                    return false;
	                } else {
	                	return true;
	                }
	
            	} catch (Exception e) {
            		return false;
                }
            }
        }
        return false;
    }

    /**
     * 프로모션 라이센스인 경우 7일 이내 만료여부 확인
     *
     * @return
     */
    public static boolean isPromotionEnding() {
        // Needs no hasServiceLicense check, since with none the type is "" and this is false. A
        // negative daysRemaining also satisfies the bound.
        if(getServiceLicenseType().equalsIgnoreCase("promotion") && daysRemaining <= 7){
            return true;
        }
        return false;
    }
    
    /**
     * 라이센스의 유효기간이 만료되지 않았는지 확인
     * @return
     */
    public static boolean isLicenseValid() {
    	return licenseValid;
    }
    
    /**
     * LSC 서비스 라이센스 정보 추출
     *
     * @return
     */
    public static XorLicense getServiceLicense() {
        return serviceLicense;
    }

    /**
     * LSC 라이센스 유형을 추출
     * @return
     */
    public static String getServiceLicenseType() {
        if (serviceLicense == null)
            return "";
        else
            return serviceLicense.getLicenseType();
    }

    /**
     * 라이선스 버전 정보 반환
     * @return
     */
    public static String getLicenseVersion() {
        if(licenseInfo == null)
            return "";
        else
            return licenseInfo.getVersion();
    }
}
