/*
 * Declares the lifecycle every task engine implements: start or stop all tasks, or restart only
 * the heartbeat or resource-check task. restart() combines a stop with a fresh start.
 */
package com.selnolia.lsc.service;

/**
 * Base of the task engines (QuartzServiceEngine, TimerServiceEngine). ServiceEngineFactory.getEngine()
 * returns the one task_engine_mode selects.
 */
public abstract class ServiceEngine {

	/**
	 * 모든 task 시작
	 */
	public abstract void start();

	/**
	 * 모든 task 중지 (engine instance 정리)
	 */
	public abstract void stop();

	/**
	 * heart beat task 재시작 (SharedDataStore heartBeatInterval 적용)
	 */
	public abstract void restartHeartbeat();

	/**
	 * resource check task 재시작
	 */
	public abstract void restartResourceCheck();

	/**
	 * Stops this engine and starts the engine task_engine_mode selects now. stop() discards the
	 * singleton, so a fresh instance is taken from the factory to start.
	 */
	public void restart() {
		stop();
		// Because the factory is asked again, a changed task_engine_mode takes effect here, and
		// the new engine may be of a different class.
		ServiceEngineFactory.getEngine().start();
	}
}
