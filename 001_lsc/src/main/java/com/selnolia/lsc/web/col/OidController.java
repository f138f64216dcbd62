/*
 * Handles JSON requests that list, read, create, update and delete OID records through one
 * OidMgmtService held by the controller. Create and update first check the OID expression through
 * BaseController. They then reject an OID or title already held by another record, answering
 * status "f" with a localized message. The write paths call SyncManager.startSync only when the
 * service returns 0. The list endpoint answers with the paging fields draw, recordsTotal,
 * recordsFiltered and data; the other endpoints answer with status "s" or "f".
 */
package com.selnolia.lsc.web.col;

import com.selnolia.lsc.db.collect.service.OidMgmtService;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * OID 관리를 위한 컨트롤러
 */
@Controller
public class OidController extends BaseController {
    private Logger logger = LogManager.getLogger(OidController.class);
    
    /**
     * Built with new rather than injected, so this single instance serves every request that
     * reaches this controller.
     */
    private OidMgmtService oidMgmtService = new OidMgmtService();
    
    /**
     * OID 셀렉트
     * @param req
     * @param resp
     * @return Map<String,Object>
     */
    @RequestMapping("/col/oidSelect.do")
    @ResponseBody
    public Map<String,Object> oidSelect( HttpServletRequest req, HttpServletResponse resp ) {

        req.getParameter("oid");
        // 0 is passed as the default value for "id".
        Integer id = super.getParamInteger( req, "id", 0 );
        
        // Status is "s" whatever selectById returns, so the client must check oidObject itself.
        OidMgmtVO oidObject = oidMgmtService.selectById( id );
        
        Map<String,Object> model = new HashMap<String,Object>();
        model.put("status", "s");
        model.put("oidObject", oidObject);

        return model;
    }

    /**
     * OID 리스트 조회
     * @param req
     * @param resp
     * @return Map<String,Object>
     */
    @RequestMapping("/col/oidList.do")
    @ResponseBody
    public Map<String,Object> oidList( HttpServletRequest req, HttpServletResponse resp ) {

        String drawParam = req.getParameter("draw");
        // Integer.valueOf throws NumberFormatException on a missing or non-numeric value, so
        // "draw", "start" and "length" must all be present.
        Integer draw = Integer.valueOf( drawParam );

        String startParam = req.getParameter("start");
        Integer startNum = Integer.valueOf( startParam );

        String lengthParam = req.getParameter("length");
        Integer len = Integer.valueOf( lengthParam );
        
        // The sort is fixed to title ascending; no sort parameter from the request is read.
        String orderby = " TITLE asc ";
      
        // No filter is passed to selectOidList (null), so the same total is reported as both
        // recordsTotal and recordsFiltered.
        int totalCount = oidMgmtService.selectOidTotalCount();
        List<OidMgmtVO> list = oidMgmtService.selectOidList( startNum, len, null, orderby );
        
        List<List> tempList = new ArrayList<List>();
        
        if(list != null) {
            try {
                for( OidMgmtVO item : list ) {
                    List<String> ele = new ArrayList<String>();
                    
                    // The first column is a running row number starting at the page offset. With
                    // start=20 the rows are numbered 20, 21, 22 and so on; the increment changes
                    // only the local startNum.
                    ele.add( new StringBuilder().append( startNum++ ).toString() );
                    ele.add( item.getTitle() );
                    ele.add( item.getOid() );
                    ele.add( item.getResponseType() );
                    ele.add( item.getReadOnly() );
                    // The record id goes in the last column so the client can send it back to the
                    // select, update and remove endpoints.
                    ele.add( new StringBuilder().append( item.getId() ).toString() );
                
                    tempList.add(ele);
                }
            } catch ( Exception e ) {
                // A failure while building rows is logged, and the rows built so far are still
                // returned with the counts.
                logger.error( e.getMessage(), e );
            }
        }

        Map<String,Object> model = new HashMap<String,Object>();
        model.put( "draw", draw );
        model.put( "recordsTotal", totalCount );
        model.put( "recordsFiltered", totalCount );
        model.put( "data", tempList );

        return model;
    }

    /**
     * OID 등록
     * @param req
     * @param resp
     * @return Map<String,Object>
     */
    @RequestMapping("/col/oidRegister.do")
    @ResponseBody
    public Map<String,Object> oidRegister( HttpServletRequest req, HttpServletResponse resp ) {
        Map<String,Object> model = new HashMap<String,Object>();

        String oidName = req.getParameter("oid_name");
        String oid = req.getParameter("oid");
        String responseType = req.getParameter("response_type");
        // The same timestamp is stored as both registration and modification date for a new
        // record.
        String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        String message = "";
        String status = "f";

        if( !super.isValidOidExpression( oid ) ) {
            message = super.getMessages("lsc.oid.check_oid_msg", req.getLocale());

            model.put("message", message);
            model.put("status", status);
    
            return model;
        }

        OidMgmtVO vo = new OidMgmtVO();
        vo.setTitle(oidName);
        vo.setOid(oid);
        vo.setResponseType(responseType);
        vo.setRegDate(regDate);
        vo.setModDate(regDate);
        
        // Checks run in order (expression, duplicate OID, duplicate title), and the first failure
        // returns "f" with its own message.
        OidMgmtVO selectOidMgmt = oidMgmtService.selectOid(oid);
        
        if( selectOidMgmt != null ) {
            message = super.getMessages("lsc.oid.check_oid_already_reg_msg", req.getLocale());

            model.put("message", message);
            model.put("status", status);
    
            return model;
        }
        
        selectOidMgmt = oidMgmtService.selectOidByName(oidName);
        
        if( selectOidMgmt != null ) {
            message = super.getMessages("lsc.oid.check_name_already_reg_msg", req.getLocale());

            model.put("message", message);
            model.put("status", status);
    
            return model;
        }
        
        // Reaching here means neither the OID nor the title exists yet. insertOid returning 0 is
        // treated as success, and only then is a sync started.
        if( selectOidMgmt == null ) {
            int result = oidMgmtService.insertOid(vo);

            if( result == 0 ) {
                status = "s";

                SyncManager.startSync();
            }
        }
        
        // On success the message stays empty; a nonzero insert result leaves status "f", also with
        // an empty message.
        model.put("message", message);
        model.put("status", status);

        return model;
    }

    /**
     * OID 업데이트
     * @param req
     * @param resp
     * @return Map<String,Object>
     */
    @RequestMapping("/col/oidUpdate.do")
    @ResponseBody
    public Map<String,Object> oidUpdate( HttpServletRequest req, HttpServletResponse resp ) {

        // The id picks the record to update; 0 is passed as the default.
        Integer id = super.getParamInteger( req, "id", 0 );
        String oidName = req.getParameter("oid_name");
        String oid = req.getParameter("oid");
        String responseType = req.getParameter("response_type");
        String modDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

        OidMgmtVO vo = new OidMgmtVO();
        vo.setId(id);
        vo.setTitle(oidName);
        vo.setOid(oid);
        vo.setResponseType(responseType);
        vo.setModDate(modDate);
        
        if( !super.isValidOidExpression( oid ) ) {
            Map<String,Object> model = new HashMap<String,Object>();

            String message = super.getMessages("lsc.oid.check_oid_msg", req.getLocale());
            model.put("message", message);
            model.put("status", "f");
    
            return model;
        }
        
        // A match on the OID is accepted when it is the record being updated. For example, saving
        // id 5 with its own OID passes, but an OID held by id 7 is rejected.
        OidMgmtVO selectOidMgmt = oidMgmtService.selectOid(oid);
        
        if( selectOidMgmt != null && !id.equals( selectOidMgmt.getId() ) ) {
            Map<String,Object> model = new HashMap<String,Object>();

            String message = super.getMessages("lsc.oid.check_oid_already_reg_msg", req.getLocale());
            model.put("message", message);
            model.put("status", "f");
    
            return model;
        }
        
        // 수정 시 다른 OID 와 이름이 중복되는지 체크
        selectOidMgmt = oidMgmtService.selectOidByName(oidName);
        
        // A name match is accepted when it belongs to the same record (compared by id),
        // so saving a record under its own name is not rejected.
        if( selectOidMgmt != null && !id.equals( selectOidMgmt.getId() ) ) {
            Map<String,Object> model = new HashMap<String,Object>();

            String message = super.getMessages("lsc.oid.check_name_already_reg_msg", req.getLocale());
            model.put("message", message);
            model.put("status", "f");
    
            return model;
        }
        
        int result = oidMgmtService.updateOid(vo);
        
        // Only a result of 0 gives status "s" and starts a sync.
        if( result == 0 ) {
            SyncManager.startSync();
        }

        Map<String,Object> model = new HashMap<String,Object>();
        // Unlike registration, this response carries no message key on success or on a failed
        // update.
        model.put( "status", result == 0 ? "s" : "f" );

        return model;
    }

    /**
     * OID 삭제
     * @param req
     * @param resp
     * @return Map<String,Object>
     */
    @RequestMapping("/col/oidRemove.do")
    @ResponseBody
    public Map<String,Object> oidRemove( HttpServletRequest req, HttpServletResponse resp ) {

        Integer id = super.getParamInteger( req, "id", 0 );
        
        // No existence check is made before removal; a missing "id" sends the default 0 to
        // removeOid.
        int result = oidMgmtService.removeOid( id );
        
        // As with update, only a result of 0 gives status "s" and starts a sync.
        if( result == 0 ) {
            SyncManager.startSync();
        }

        Map<String,Object> model = new HashMap<String,Object>();
        String status = result == 0 ? "s" : "f";

        model.put("status", status);

        return model;
    }
}
