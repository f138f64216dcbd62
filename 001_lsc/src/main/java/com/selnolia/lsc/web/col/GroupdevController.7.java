package com.selnolia.lsc.web.col;

import com.selnolia.lsc.monitor.func.snmp.SnmpMonitoringConfig;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;

@Controller
public class GroupdevController extends BaseController {

	/**
	 * Logger for this class
	 */
	private Logger logger = LogManager.getLogger(GroupdevController.class);

	// Max Thread Pool Size
	final int maximumPoolSize = ThreadPoolSize;


	/**
	 * 인터페이스 모듈 플러그인 결과 가져오기
	 * @param monModParamArray - 인터페이스 모니터링 타겟 값 (목록)
	 * @param monItemId
	 * @param monModId
	 * @param monItemNm
	 * @param rawMonModParamList
	 * @param snmpMonitoringConfig
	 * @return 각 타겟의 모듈 플러그인 결과 목록 (mon_value - 타겟 값)
	 */
	private JSONArray getInterfaceModulePluginResult(JSONArray monModParamArray, final String monItemId, final String monModId, final String monItemNm, final JSONArray rawMonModParamList, SnmpMonitoringConfig snmpMonitoringConfig) {
		JSONArray rstArray = new JSONArray();
		/*
		 * ThreadPoolExecutor(int corePoolSize, // 기본 Pool 크기 
		 * 					  int maximumPoolSize, // 최대 Pool 크기
		 * 					  long keepAliveTime, // corePoolSize보다 커진 Thread가 종료되기 전에 대기하는 시간 
		 * 					  TimeUnit unit, // keepAliveTime의 시간 단위
		 * 					  BlockingQueue<Runnable> workQueue) // ThreadPool을 생성하기 위해 Queue에 Task를 넣어 관리 
		 */
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(40);
		// Ten core threads; threads beyond ten up to maximumPoolSize start only once all 40 queue
		// slots are full, and with zero keep-alive they end as soon as they are idle.
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(10, this.maximumPoolSize, 0, TimeUnit.MILLISECONDS, queue);
		// 작업이 거절되면 큐에 공간이 생길 때까지 대기 후 추가
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					// put blocks the submitting thread until a queue slot frees, so a full queue
					// delays submission instead of discarding the task.
					executor.getQueue().put(r);
				}catch(InterruptedException e) {
					logger.error(e.getMessage(), e);
				}
			}
		});

		// Results keep the input order, without null or failed entries.
		Collection<Future<?>> futures = new LinkedList<>();

		for(int j = 0; j < monModParamArray.size(); j++) {
			final JSONObject jObject = (JSONObject) monModParamArray.get(j);

			Callable<Object> scanTask = new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					String value = jObject.get("value").toString();
					String monModParamString = ((JSONArray)jObject.get("monModParamList")).toJSONString();
					JSONObject rstObj = getModulePluginResult(monItemId, monModId, monItemNm, monModParamString, rawMonModParamList.toJSONString(), snmpMonitoringConfig);

					if (rstObj != null) {
						rstObj.put("mon_value", value);

						return rstObj;
					} else {
						return null;
					}
				}
			};
			Future<?> result = threadPool.submit(scanTask);
			futures.add(result);
		}
		
		int iQue = futures.size();
		
		// 그룹 모니터링 결과가 완료될때 까지 반복문
		while(true) {
			for(Future<?> future : futures) {
				try {
					// get blocks until the task finishes, so a single pass waits for every task
					// and leaves iQue at zero.
					JSONObject result = (JSONObject)future.get();
					if (result != null) rstArray.add(result);
				} catch (Exception e) {
					// A failed target, for example one whose "value" is absent, is logged and left
					// out of the result.
					logger.debug(e.getMessage());
				} finally {
					// Counted in finally so failed tasks also reduce the count.
					iQue--;
				}
			}
			if (iQue <= 0) break;
			try{Thread.sleep(1000);}catch(Exception e){}
		}
		// The pool is created per call, so shutting it down lets its threads end.
		threadPool.shutdown();
		
		return rstArray;
	}


}
