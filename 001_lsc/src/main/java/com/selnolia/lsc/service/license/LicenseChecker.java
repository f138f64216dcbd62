/*
 * Reloads two license files from the home directory's etc folder and publishes the results through
 * LicenseManager. checkLicenses runs the license.dat path first and then the license_lsc.dat path.
 * For license.dat, a valid license that checkSubsist confirms is applied; otherwise it is revoked,
 * which also stops the log appenders and hides menus. For license_lsc.dat, the service license is
 * set or cleared and the device cache is reloaded. checkSubsist shares static timing state across
 * instances, so it throttles remote checks even though each LicenseRefreshTask run builds a new
 * checker.
 */
package com.selnolia.lsc.service.license;

import com.selnolia.lsc.db.license.service.LicenseMgmtService;
import com.selnolia.lsc.db.menu.service.MenuMgmtService;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.utils.lic.License;
import com.selnolia.lsc.utils.lic.LicenseLoader;
import com.selnolia.lsc.utils.lic.XorLicense;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.writer.CollectLogWriter;
import com.selnolia.lsc.writer.HlogWriter;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseChecker {
    private Logger logger = LogManager.getLogger(LicenseChecker.class);
    private MenuMgmtService menuService = new MenuMgmtService();
    private LicenseMgmtService licenseService = new LicenseMgmtService();
    /**
     * Static so the five-minute throttle survives between checker instances; zero means no
     * subsistence check has run yet in this process.
     */
    private static long lastCheckTime = 0L;
    private static int checkIntervalMinutes = 5;

    public void checkLicenses() {
        loadNssLicense();
        loadLscLicense();
    }

    protected void loadNssLicense() {
        try {
            File licenseNssFile = new File(ApplicationConfigUtil.getHomeDirectory() + "/etc",
                    "license.dat");
            // A missing file revokes with null, so the license info is cleared but no database
            // subsist flag is updated, because there are no site or lcm codes to key it.
            if (licenseNssFile.exists() == false) {
                revokeNssLicense(null);
                return;
            }

            License license = LicenseLoader.loadLicense(licenseNssFile);
            boolean isSubsist = checkSubsist(license.getSiteCode(), license.getLcmCode());

            // Revokes when the license fails validation or when the database, cached or remote
            // check reports it as no longer subsisting.
            if (license == null || license.isValid() == false || isSubsist == false) {
                revokeNssLicense(license);
            } else {
                applyNssLicense(license);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            // Any failure while loading or checking is handled the same way as a missing file.
            revokeNssLicense(null);
        }
    }

    protected void loadLscLicense() {
        try {
            File licenseLscFile = new File(ApplicationConfigUtil.getHomeDirectory() + "/etc",
                    "license_lsc.dat");
            if (licenseLscFile.exists() == false) {
                clearLscLicense();
                // The early return skips the reload further down, so the cache is reloaded here as
                // well.
                DeviceCache.getInstance().reloadAll();
                return;
            }

            XorLicense license = LicenseLoader.loadProLicense(licenseLscFile);
            if (license == null || license.isValid() == false) {
                clearLscLicense();
            } else {
                applyLscLicense(license);
            }

            DeviceCache.getInstance().reloadAll();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            clearLscLicense();
        }
    }

    /**
     * Only the very first call (lastCheckTime 0) seeds LicenseManager from the database flag: 0
     * means not subsisting and any other value means subsisting. That current LicenseManager value
     * is the fallback answer. The remote AuthManager check runs on the first call, and afterwards
     * only once at least checkIntervalMinutes whole minutes have passed. Example: last check at
     * 10:00:00, a call at 10:04:59 returns the cached flag, and a call at 10:05:00 goes remote.
     */
    protected boolean checkSubsist(String custId, String lscId) {
        if (lastCheckTime == 0) {
            int flg = licenseService.selectSubsistFlg(custId, lscId);
            if (flg == 0)
                LicenseManager.setSubsisting(false);
            else
                LicenseManager.setSubsisting(true);
        }

        boolean defalutSubsistFlg = LicenseManager.isSubsisting();

        try {
            // check api call interval
            boolean trigger = false;
            if (lastCheckTime > 0L) {
                long currentTime = System.currentTimeMillis();
                // Integer division truncates, so 299 seconds count as 4 minutes.
                long elapsedTime = ((currentTime - lastCheckTime) / 1000) / 60;
                if (elapsedTime >= checkIntervalMinutes) {
                    trigger = true;

                    // The timestamp is set before the remote call, so a failing call still waits a
                    // full interval before the next attempt.
                    lastCheckTime = System.currentTimeMillis();
                }
            } else {
                trigger = true;

                lastCheckTime = System.currentTimeMillis();
            }

            if (trigger == false)
                return defalutSubsistFlg;

            // check subsistence by remote api
            return AuthManager.getInstance().checkNssLicense(custId, lscId);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            // Any remote failure falls back to the flag held by LicenseManager.
            return defalutSubsistFlg;
        }
    }

    protected void applyNssLicense(License license) {
        LicenseManager.setLicenseInfo(license);
        LicenseManager.setSubsisting(true);

        menuService.updateMenuVisibleByLicenseExistence(true);

        // Marks the database row as subsisting (1) before making sure a license record exists.
        licenseService.updateNssLicenseSubsistFlg(license.getSiteCode(), license.getLcmCode(), 1);

        ensureNssLicenseRecord(license);
    }

    protected void revokeNssLicense(License license) {
        // Receives null when no license could be read, which clears the stored info.
        LicenseManager.setLicenseInfo(license);
        LicenseManager.setSubsisting(false);

        if (license != null) {
            licenseService.updateNssLicenseSubsistFlg(license.getSiteCode(), license.getLcmCode(), 0);
        }

        HlogWriter.getInstance().stopAppender();
        CollectLogWriter.getInstance().removeAllAppenders();

        menuService.updateMenuVisibleByLicenseExistence(false);
    }

    protected void applyLscLicense(XorLicense license) {
        LicenseManager.setServiceLicense(license);
    }

    protected void clearLscLicense() {
        LicenseManager.setServiceLicense((XorLicense) null);
    }

    /**
     * Inserts a row only when none exists for the site and lcm codes. A trial license gets 0, 0
     * and any other license gets 1, 1; existing rows are left unchanged.
     */
    protected void ensureNssLicenseRecord(License nsslicense) {
        String customerId = nsslicense.getSiteCode();
        String lscId = nsslicense.getLcmCode();

        LicenseMgmtService licenseService = new LicenseMgmtService();
        Map<String, Object> nssLicense = licenseService.selectNssLicense(customerId, lscId);

        if (nssLicense == null || nssLicense.size() == 0) {
            if (nsslicense.isNssTrialFlag()) {
                licenseService.insertNssLicenseData(customerId, lscId, 0, 0);
            } else {
                licenseService.insertNssLicenseData(customerId, lscId, 1, 1);
            }
        }
    }
}
