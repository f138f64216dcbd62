/*
 * Quartz job that passes pending memory, CPU and disk alarms from ResourceMonitor to external
 * buzzer devices, by SNMP SET and/or by an HTTP request to a configured URL. Each run reads the
 * environment variables. For each enabled channel it takes the memory, CPU and disk flags and
 * sends one alert per set flag, using buzzer slots "02", "01" and "03". For a disabled channel it
 * clears that channel's flags instead. @DisallowConcurrentExecution keeps runs from overlapping.
 */
package com.selnolia.lsc.service.job;

import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.global.ResourceMonitor;
import com.selnolia.lsc.monitor.func.snmp.SetData;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.utils.https.HttpFetcher;
import com.selnolia.lsc.utils.https.HttpResult;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@DisallowConcurrentExecution
public class BuzzerAlertJob implements InterruptableJob
{
	private Logger logger = LogManager.getLogger(BuzzerAlertJob.class);
	private EnvironmentMgmtService environmentMgmtService;

	public BuzzerAlertJob()
	{
		this.environmentMgmtService = new EnvironmentMgmtService();
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		// The thread carries the job's class name while it runs and is renamed "job-idle.."
		// afterwards.
		Thread.currentThread().setName(this.getClass().getSimpleName());
		logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));
		this.sendBuzzerAlerts();
		logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
		Thread.currentThread().setName("job-idle..");
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException
	{

	}

	protected void sendBuzzerAlerts()
	{
		Map<String, String> variables = this.environmentMgmtService.selectVariables();
		// A channel is enabled only by the exact string "1"; null or any other value disables it.
		String httpOpt = variables.get("buzzer_http_alert_opt");
		String snmpOpt = variables.get("buzzer_snmp_alert_opt");

		if (snmpOpt != null && snmpOpt.equals("1"))
		{
			// The argument true is used throughout the SNMP branch and false throughout the HTTP
			// branch, so each channel has its own flags.
			if (ResourceMonitor.takeMemBuzzer(true))
			{
				// The slot suffix chooses the settings: memory uses "02", so buzzer_ip02,
				// buzzer_oid02 and the like are read.
				sendSnmpBuzzer("02", variables);
			}

			if (ResourceMonitor.takeCpuBuzzer(true))
			{
				sendSnmpBuzzer("01", variables);
			}

			if (ResourceMonitor.takeDiskBuzzer(true))
			{
				sendSnmpBuzzer("03", variables);
			}
		}
		else
		{
			ResourceMonitor.clearBuzzers(true);
		}

		if (httpOpt != null && httpOpt.equals("1"))
		{
			if (ResourceMonitor.takeMemBuzzer(false))
			{
				sendHttpBuzzer("02", variables);
			}

			if (ResourceMonitor.takeCpuBuzzer(false))
			{
				sendHttpBuzzer("01", variables);
			}

			if (ResourceMonitor.takeDiskBuzzer(false))
			{
				sendHttpBuzzer("03", variables);
			}
		}
		else
		{
			ResourceMonitor.clearBuzzers(false);
		}
	}

	private void sendSnmpBuzzer(String idxNum, Map<String, String> variables)
	{
		// Keys are the setting name plus the slot, e.g. "buzzer_community" + "01" for CPU alerts.
		String ver = variables.get("buzzer_ver" + idxNum);
		String community = variables.get("buzzer_community" + idxNum);
		String ip = variables.get("buzzer_ip" + idxNum);
		String oid = variables.get("buzzer_oid" + idxNum);
		String type = variables.get("buzzer_type" + idxNum);
		String value = variables.get("buzzer_value" + idxNum);

		// Version is not checked here; NumberUtils.toInt turns a missing or non-numeric version
		// into 0.
		if (StringUtils.isEmpty(community) || StringUtils.isEmpty(ip) || StringUtils.isEmpty(oid)
			|| StringUtils.isEmpty(type) || StringUtils.isEmpty(value))
		{
			logger.warn("cannot exec snmpset by empty/invalid setting(buzzer" + idxNum + ")");
			return;
		}

		try
		{
			// Always UDP with no v3 options, sent to the port set by collect_snmp_port (default
			// 161).
			SnmpUtil snmpUtil = new SnmpUtil("UDP", NumberUtils.toInt(ver, 0), null);
			snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);

			SetData setData = snmpUtil.snmpset(ip, ApplicationConfigUtil.getIntValue("collect_snmp_port", 161), community, oid, type, value);

			// A rejected SET is logged at info level with the SNMP error status and its text.
			if (!setData.isSuccess())
			{
				String errorMsg = "errorCode=" + setData.getErrorStatus() + ", " +
					"errorMessage=" + setData.getErrorStatusText();

				logger.info(errorMsg);
			}
			else
			{
				String message = "message=" + setData.getResponse();

				logger.info(message);
			}
		}
		catch (Exception e)
		{
			// Exceptions are caught per send, so one failing buzzer does not stop the other alerts
			// in the same run.
			logger.error(e.getMessage(), e);
		}
	}

	private void sendHttpBuzzer(String idxNum, Map<String, String> variables)
	{
		String url = variables.get("buzzer_url" + idxNum);

		// A null or empty URL skips only this slot.
		if (StringUtils.isEmpty(url))
		{
			logger.warn("cannot exec http by empty/invalid setting(buzzer" + idxNum + ")");
			return;
		}

		try
		{
			HttpResult httpResult = HttpFetcher.fetch(url);

			// Only status 200 counts as success; a 204 or a redirect code is logged as an error.
			if (httpResult.getStatusCode() != 200)
			{
				String errorMsg = "url=" + url + ", code=" + httpResult.getStatusCode()
					+ ", msg=" + httpResult.getResMessage();

				logger.error(errorMsg);
			}
			else
			{
				String message = "url=" + url + ", code=" + httpResult.getStatusCode()
					+ ", msg=" + httpResult.getResMessage();

				logger.info(message);
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}
}
