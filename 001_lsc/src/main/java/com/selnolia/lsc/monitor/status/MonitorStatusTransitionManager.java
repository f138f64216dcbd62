/*
 * Runs the acquisition and monitor status trackers side by side for one monitoring target and
 * combines their views. Every reading goes to both trackers. A non-OK state from acquisition hides
 * the monitor's state, so a failure to get a value outranks a judgement about the value.
 */
package com.selnolia.lsc.monitor.status;

import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;

import java.util.List;

/**
 * 監視者ステータス遷移クラス
 *
 */

public class MonitorStatusTransitionManager
{

   private AcquireStatusManager acquireStatusManager;

   private MonitorStatusManager monitorStatusManager;

   public MonitorStatusTransitionManager()
   {
      acquireStatusManager = new AcquireStatusManager();
      monitorStatusManager = new MonitorStatusManager();
   }

   public AcquireStatusManager getAcquireStatusManager()
   {
      return acquireStatusManager;
   }

   public MonitorStatusManager getMonitorStatusManager()
   {
      return monitorStatusManager;
   }

   public void initialWatch(MonitoringParamMgmtVO monitoringParam, List<AlertConditionMgmtVO> alertConditions)
   {
      acquireStatusManager.initialWatch(monitoringParam);
      // The collect ID lets the monitor tracker look up the last stored log for this target.
      monitorStatusManager.initialWatch(monitoringParam.getCollectId(), alertConditions);
   }

   public MonitorStatus getCurrentStatus()
   {
      // Acquisition wins whenever it is not OK; only a healthy acquisition exposes the monitor
      // tracker's status.
      if (acquireStatusManager.getCurrentStatus() != MonitorStatus.OK)
      {
         return acquireStatusManager.getCurrentStatus();
      }
      return monitorStatusManager.getCurrentStatus();
   }

   public MonitorStatus getCurrentAlertStatus()
   {
      if (acquireStatusManager.getCurrentAlertStatus() != MonitorStatus.OK)
      {
         return acquireStatusManager.getCurrentAlertStatus();
      }
      return monitorStatusManager.getCurrentAlertStatus();
   }

   public void setAcquireValueStatus(MonitorStatus aquireValueStatus)
   {
      // The acquisition tracker is updated first, then the monitor tracker.
      acquireStatusManager.setAcquireValueStatus(aquireValueStatus);
      monitorStatusManager.setAcquireValueStatus(aquireValueStatus);
   }

   protected void setJudgeHalt()
   {
   }

   protected void setHalt()
   {
   }

   public void trace()
   {
      acquireStatusManager.trace();
      monitorStatusManager.trace();
   }
}
