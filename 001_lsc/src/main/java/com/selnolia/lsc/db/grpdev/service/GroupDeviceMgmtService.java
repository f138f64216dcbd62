package com.selnolia.lsc.db.grpdev.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.grpdev.vo.DevTypeMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceSkipMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 장치/장치그룹 관련 서비스 클래스.
 * 
 */
public class GroupDeviceMgmtService extends SqliteMemoryDatabase {

	/** 로거 */
	protected static final Logger logger = LogManager.getLogger(GroupDeviceMgmtService.class);
	/**
	 * Supplies the device type list used to fill in deviceTypeName on devices returned by the
	 * lookup methods below.
	 */
	protected DeviceTypeMgmtService deviceTypeMgmtService = new DeviceTypeMgmtService();

	/**
	 * 초기 데이터인 기본그룹을 생성한다.
	 * 
	 * @param defaultGroupName
	 *            기본 그룹명
	 */
	public void createDefaultGroup(String defaultGroupName) {
		try {
			GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();
			// Deleted groups are counted too, so the default group is created only when the table
			// has never held any group. A soft-deleted default group is therefore not recreated. A
			// failed count also reads as 0, so in that case the insert is still attempted.
			if (groupDeviceMgmtService.selectGroupListCountWithOption(true) == 0) {
				GroupMgmtVO vo = new GroupMgmtVO();
				String groupName = defaultGroupName;
				String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

				// A parent id of -1 marks a root group, which is how selectRootGroupList finds
				// top-level groups.
				vo.setParentGroupId(-1);
				vo.setGroupName(groupName);
				vo.setIcon("33");
				vo.setRegDate(regDate);
				vo.setDel("0");
				Date time = new Date();
				groupDeviceMgmtService.insertGroup(vo);
				// Start-up's own file upsert has run already: write the new group to the file too.
				new SqliteMemoryDatabase().upsertToFileDatabase(time);
			}
		} catch (Exception e) {
			// Failures are only logged, and the caller gets no signal that the default group is
			// missing.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 그룹 정보를 신규등록한다.
	 * 
	 * @param vo
	 *            등록할 그룹 정보
	 * @return 0:성공 1:실패
	 */
	public int insertGroup(GroupMgmtVO vo) {
		int rtn = 0;

		try {
			// The outer catch also covers opening and closing the session, so any exception from
			// those steps returns 1 as well.
			try (SqlSession session = s_memoryMapClient.getSqlSession(); ) {
				session.insert("grpdev.sql.insertGroup", vo);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			rtn = 1;
		}
		return rtn;
	}

	/**
	 * 그룹 정보를 수정한다.
	 * 
	 * @param vo
	 *            수정할 그룹 정보
	 * @return 0:성공 1:실패
	 */
	public int updateGroup(GroupMgmtVO vo) {
		int rtn = 0;

		// The VO is stamped before the update runs, so the caller's object carries the new modDate
		// even when the update fails.
		vo.setModDate(DateUtil.getCurrentDate("yyyyMMddHHmmss"));
		try (SqlSession session = s_memoryMapClient.getSqlSession(); ) {
			session.update("grpdev.sql.updateGroup", vo);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			rtn = 1;
		}
		return rtn;
	}

	/**
	 * 그룹 정보를 이동(drag&drop)한다.
	 * 
	 * @param vo
	 *            이동할 그룹 정보
	 * @return 0:성공 1:실패
	 */
	public int moveGroup(GroupMgmtVO vo) {
		int rtn = 0;

		vo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		try (SqlSession session = s_memoryMapClient.getSqlSession(); ) {
			session.update("grpdev.sql.moveGroup", vo);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			rtn = 1;
		}
		return rtn;
	}

	/**
	 * 입력받은 그룹아이디에 대한 순서를 저장한다.
	 * 
	 * @param groupId
	 *            그룹아이디
	 * @param orderNo
	 *            저장할 순서번호
	 */
	public void updateGroupOrderNo(String groupId, int orderNo) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> param = Maps.newHashMap();
			param.put("groupId", groupId);
			param.put("orderNo", orderNo);
			param.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			session.update("grpdev.sql.updateGroupOrderNo", param);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 그룹 삭제(비활성화) 처리한다.
	 * 
	 * @param vo
	 *            삭제할 그룹 정보
	 * @return 삭제갯수
	 */
	public int removeGroup(GroupMgmtVO vo) {
		int rtn_update_stat = 0;
		vo.setModDate(DateUtil.getCurrentDate("yyyyMMddHHmmss"));
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			// Unlike the other write methods, this returns the number of rows updated, not a 0/1
			// status. Zero can mean either that no row matched or that the update failed.
			rtn_update_stat = session.update("grpdev.sql.removeGroup", vo);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return rtn_update_stat;
	}

	/**
	 * 최상위인 부모그룹ID가 -1인 최상위그룹 List를 가져온다.
	 * 
	 * @return 최상위그룹 List
	 */
	public List<GroupMgmtVO> selectRootGroupList() {
		// Root groups are the children of the -1 parent id that createDefaultGroup assigns.
		List<GroupMgmtVO> rootGroups = this.selectSubGroupList(-1);
		return rootGroups;
	}

	/**
	 * 해당 그룹의 하위그룹ID List를 가져온다.
	 * 
	 * @param groupId
	 *            조회할 상위그룹ID
	 * @return 하위그룹ID List
	 */
	public List<Integer> selectSubGroupIdList(Integer groupId) {
		List<Integer> list = Lists.newArrayList();
		List<GroupMgmtVO> arrayList = this.selectSubGroupList(groupId);
		for (GroupMgmtVO vo : arrayList) {
			list.add(vo.getGroupId());
		}

		return list;
	}

	/**
	 * 해당 그룹의 하위그룹(GroupMgmtVO)들의 List를 가져온다.
	 * 
	 * @param groupId
	 *            상위그룹ID
	 * @return 하위그룹 List
	 */
	public List<GroupMgmtVO> selectSubGroupList(Integer groupId) {
		List<GroupMgmtVO> list = Lists.newArrayList();
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("groupId", groupId);

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			// An exception leaves the initial empty list, so callers always receive a list rather
			// than null.
			list = session.selectList("grpdev.sql.selectSubGroupList", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * 해당하는 그룹ID에 해당하는 그룹정보(GroupMgmtVO)를 조회한다.
	 * 
	 * @param groupId
	 *            조회할 그룹ID
	 * @return 그룹정보 VO
	 */
	public GroupMgmtVO selectGroup(Integer groupId) {
		GroupMgmtVO vo = null;
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("groupId", groupId);

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			// Returns null both when no group matches and when the query fails.
			vo = session.selectOne("grpdev.sql.selectGroup", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return vo;
	}

	/**
	 * 삭제된 그룹을 포함하지않은 그룹전체의 갯수를 조회한다.
	 * 
	 * @return 삭제된 그룹을 포함하지않은 그룹전체 갯수
	 */
	public int selectGroupListCount() {
		return selectGroupListCountWithOption(false);
	}

	/**
	 * 해당 옵션에 의해 그룹전체의 갯수를 조회한다. 삭제된 그룹을 포함함과 포함하지않음의 두가지 옵션이 존재한다.
	 * 
	 * @param includeDeleted
	 *            true:삭제된 그룹을 포함, false:삭제된 그룹을 포함하지않음
	 * @return 해당 옵션에 의한 그룹전체 갯수
	 */
	private int selectGroupListCountWithOption(boolean includeDeleted) {
		int count = 0;
		Map<String, String> paramMap = Maps.newHashMap();
		if (includeDeleted) {
			paramMap.put("includeDeleted", "1");
		} else {
			paramMap.put("includeDeleted", "0");
		}

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			// Any failure leaves count at 0.
			count = session.selectOne("grpdev.sql.selectGroupListCountWithOption", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return count;
	}

	/**
	 * 삭제된 그룹을 포함하지않은 그룹전체를 조회한다.
	 * 
	 * @param offset
	 *            조회시 시작지점
	 * @param rowCount
	 *            조회할 갯수
	 * @return 삭제된 그룹을 포함하지않은 그룹전체 목록
	 */
	public List<GroupMgmtVO> selectGroupList(int offset, int rowCount) {
		List<GroupMgmtVO> groupList = new ArrayList<>();

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			groupList = session.selectList("grpdev.sql.selectGroupList", "");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return groupList;
	}

	/**
	 * 삭제된 그룹을 포함하지않은 그룹전체를 조회한다.(외부 session)
	 * 
	 * @param session
	 *            DB 컨넥션 객체
	 * @param offset
	 *            조회시 시작지점
	 * @param rowCount
	 *            조회할 갯수
	 * @return 삭제된 그룹을 포함하지않은 그룹전체 목록
	 */
	public List<GroupMgmtVO> selectGroupList(SqlSession session, int offset, int rowCount) {
		List<GroupMgmtVO> groupList = new ArrayList<>();

		groupList = session.selectList("grpdev.sql.selectGroupList", "");
		return groupList;
	}

	/**
	 * 삭제된 그룹을 포함하지않은 그룹전체를 조회한다.
	 * 
	 * @return 삭제된 그룹을 포함하지않은 그룹전체 그룹 list
	 */
	public List<GroupMgmtVO> selectGroupList() {
		return selectGroupList(0, 1000);
	}

	/**
	 * 삭제된 그룹을 포함하지않은 그룹전체를 조회한다.(외부 session)
	 * 
	 * @param session
	 *            DB 컨넥션 객체
	 * @return 삭제된 그룹을 포함하지않은 그룹전체 그룹 list
	 */
	public List<GroupMgmtVO> selectGroupList(SqlSession session) {
		return selectGroupList(session, 0, 1000);
	}

	/**
	 * 삭제된 그룹을 포함하지않은 그룹전체를 조회한다. GroupId를 기준으로 소팅한다.
	 * 
	 * @return 삭제된 그룹을 포함하지않은 그룹전체 그룹 list
	 */
	public List<GroupMgmtVO> selectGroupListByGroupId() {
		List<GroupMgmtVO> groupList = new ArrayList<>();

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			groupList = session.selectList("grpdev.sql.selectGroupListByGroupId", "");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return groupList;
	}

	/**
	 * 삭제된 그룹을 포함하고 그룹전체를 조회한다.
	 * 
	 * @param afterDate
	 *            해당날짜 이후로 생성된 그룹 목록을 조회한다.
	 * @return 해당날짜 이후로 생성된 그룹 목록(list)
	 */
	public List<GroupMgmtVO> selectGroupListIngoreDeletion(String afterDate) {
		List<GroupMgmtVO> groupList = new ArrayList<>();
		Map<String, String> paramMap = Maps.newHashMap();
		// A null afterDate leaves the key out entirely, so the mapper receives an empty map.
		if (afterDate != null) {
			paramMap.put("afterDate", afterDate);
		}

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			groupList = session.selectList("grpdev.sql.selectGroupListIngoreDeletion", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return groupList;
	}

	/**
	 * 장치 정보를 신규등록한다.
	 * 
	 * @param vo
	 *            등록할 장치정보
	 * @return 신규등록된 장치의 아이디
	 */
	public int insertDevice(DeviceMgmtVO vo) {
		// No catch here, so database errors propagate to the caller instead of being logged and
		// turned into a status code.
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			session.insert("grpdev.sql.insertDevice", vo);
			// The id is read in the same session right after the insert, so it refers to this
			// insert's row.
			Integer deviceId = session.selectOne("grpdev.sql.selectLastInsertedDeviceId");
			// A missing id is reported with the localized registration-failure message instead of
			// returning a placeholder id.
			if (deviceId == null) {
				throw new IllegalStateException(
						GlobalMessageSourceAccessor.instance().getMessage("lsc.device.register.process.fail"));
			}

			return deviceId;
		}
	}

	/**
	 * 장치 정보를 신규등록한다.
	 * 
	 * @param vo
	 *            장치정보 VO
	 * @return 장치아이디
	 * @throws DuplicateDeviceNameException
	 *             같은 이름의 장치가 이미 존재하는 경우
	 */
	public int registerDevice(DeviceMgmtVO vo) throws DuplicateDeviceNameException {

		// Lookup is by name alone. Exceptions from the lookup propagate and the insert is not
		// attempted.
		if (existsDeviceByName(vo.getDeviceName())) {
			throw new DuplicateDeviceNameException();
		}

		/* 1. 장치를 등록한다. */
		int deviceId = insertDevice(vo);
		// Writes the new id back into the caller's VO, so the caller can use it after
		// registration.
		vo.setDeviceId(deviceId);

		/* 2. 해당 장치에 대한 정렬순서를 데이터베이스로부터 읽어서 설정한다. */
		int orderNo = selectDeviceOrderNo(deviceId);
		// The order number is read back from the database instead of being computed here. The
		// cache reload comes after the insert so the new device is included.
		vo.setOrderNo(orderNo);

		/* 3. 단말정보 DB갱신후 가용상태 업데이트 */
		DeviceCache.getInstance().loadAvailDevices();

		return deviceId;
	}

	/**
	 * 장치이름(deviceName)이 중복된 장치 존재 여부를 판단한다.
	 * 
	 * @param deviceName
	 *            장치 이름
	 * @return 장치이름(deviceName)이 중복된 장치가 있으면 true, 아니면 false를 반환한다.
	 */
	private boolean existsDeviceByName(String deviceName) {
		Map<String, Object> paramMap = Maps.newHashMap();
		// An explicit null deviceId makes selectDeviceCommon match on the name only.
		paramMap.put("deviceId", null);
		paramMap.put("deviceName", deviceName);

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			return session.selectOne("grpdev.sql.selectDeviceCommon", paramMap) != null;
		}
	}

	/**
	 * 장치 정보를 수정한다.
	 * 
	 * @param vo
	 *            장치정보 VO
	 * @return 성공:0 , 실패:1
	 */
	public int updateDevice(DeviceMgmtVO vo) {
		int rtn = 0;
		/* 1. 장치에 맵핑되는 그룹을 읽어서 존재여부 확인 */
		GroupMgmtVO groupMgmtVO = selectGroup(vo.getGroupId());
		// Returns 1 before any write when the target group is not found. selectGroup also returns
		// null when its query fails.
		if (groupMgmtVO == null) {
			return 1;
		}

		vo.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			session.update("grpdev.sql.updateDevice", vo);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			rtn = 1;
		}
		return rtn;
	}

	/**
	 * 장치정보를 이동(drag&drop)한다.
	 * 
	 * @param deviceId
	 *            이동할 장치아이디
	 * @param groupId
	 *            장치가 속할 그룹아이디
	 * @return 성공:0 , 실패:1
	 */
	public int moveDevice(String deviceId, String groupId) {
		int rtn = 0;
		try (SqlSession session = s_memoryMapClient.getSqlSession(); ) {
			Map<String, Object> param = Maps.newHashMap();
			param.put("deviceId", deviceId);
			param.put("groupId", groupId);
			param.put("modDate", DateUtil.getCurrentDate("yyyyMMddHHmmss"));
			session.update("grpdev.sql.moveDevice", param);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			rtn = 1;
		}
		return rtn;
	}

	/**
	 * 해당 장치를 삭제처리한다.
	 * 
	 * @param groupId
	 *            삭제할 장치가 속한 그룹아이디
	 * @param deviceId
	 *            삭제할 장치아이디
	 * @return 삭제처리 성공:0, 실패:1
	 */
	public int removeDevice(Integer groupId, Integer deviceId) {
		int rtn = 0;
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("groupId", groupId);
		paramMap.put("deviceId", deviceId);
		// The same parameter map drives both updates, so the device and its alert-skip settings
		// get the same modDate.
		paramMap.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			session.update("grpdev.sql.removeDevice", paramMap);
			// The device's alert-skip settings are removed along with the device.
			session.update("grpdev.sql.removeDeviceAlertSkip", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			rtn = 1;
		}
		return rtn;
	}

	/**
	 * 해당 장치를 삭제처리한다.
	 * 
	 * @param vo
	 *            삭제할 장치
	 * @return 삭제처리 성공:0, 실패:1
	 */
	public int removeDevice(DeviceMgmtVO vo) {
		return removeDevice(vo.getGroupId(), vo.getDeviceId());
	}

	/**
	 * 장치의 uniqueid로 해당 장치의 id를 조회한다.
	 * 
	 * @param collectId
	 *            장치의 uniqueid
	 * @return 코드가 조회된 장치의 id
	 */
	public String selectDeviceIdByCollectId(String collectId) {
		String deviceId = "";
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("collectId", collectId);

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			// selectOne replaces the initial empty string, so the result is null when no device
			// matches. It is also null on error.
			deviceId = session.selectOne("grpdev.sql.selectDeviceIdByCollectId", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		return deviceId;
	}

	/**
	 * 삭제된 장치를 포함한 해당 장치의 상세정보를 조회한다.
	 * 
	 * @param groupId
	 *            조회할 장치가 속한 그룹ID
	 * @param deviceId
	 *            조회할 장치ID
	 * @return 장치 상세정보
	 */
	public DeviceMgmtVO selectDeviceIgnoreDeletion(Integer groupId, Integer deviceId) {
		// The type list is loaded before the query. A device whose type matches no entry keeps
		// deviceTypeName unset, and the first matching entry wins.
		List<DevTypeMgmtVO> devTypeList = deviceTypeMgmtService.selectDeviceTypeList();
		DeviceMgmtVO vo = null;
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("groupId", groupId);
		paramMap.put("deviceId", deviceId);

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			vo = session.selectOne("grpdev.sql.selectDeviceIgnoreDeletion", paramMap);
			if (vo != null) {
				for (DevTypeMgmtVO devType : devTypeList) {
					if (devType.getTypeNo().equals(vo.getDeviceType())) {
						vo.setDeviceTypeName(devType.getTypeName());
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return vo;
	}

	/**
	 * 장치 전체개수를 조회한다.
	 * 
	 * @return 장치 전체개수
	 */
	public int selectDeviceListCount() {
		int count = 0;
		Map<String, String> paramMap = Maps.newHashMap();
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			count = session.selectOne("grpdev.sql.selectDeviceListCount", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return count;
	}

	/**
	 * 삭제된 장치를 제외하고 컨트롤 연결상태를 포함하여 해당장치를 조회한다.
	 * 
	 * @param deviceId
	 *            장치ID
	 * @return 장치 상세정보
	 */
	public DeviceMgmtVO selectDevice(Integer deviceId) {
		return selectDeviceCommon(deviceId, null);
	}

	/**
	 * 삭제된 장치를 제외하고 컨트롤 연결상태를 포함하여 해당장치를 조회한다.
	 * 
	 * @param deviceName
	 *            장치 이름
	 * @return 장치 상세정보
	 */
	public DeviceMgmtVO selectDeviceByName(String deviceName) {
		return selectDeviceCommon(null, deviceName);
	}

	/**
	 * 삭제된 장치를 제외하고 컨트롤 연결상태를 포함하여 해당장치를 조회한다.
	 * 
	 * @param deviceId
	 *            장치ID
	 * @param deviceName
	 *            장치 이름
	 * @return 장치 상세정보
	 */
	public DeviceMgmtVO selectDeviceCommon(Integer deviceId, String deviceName) {
		List<DevTypeMgmtVO> devTypeList = deviceTypeMgmtService.selectDeviceTypeList();
		DeviceMgmtVO vo = null;
		Map<String, Object> paramMap = Maps.newHashMap();
		paramMap.put("deviceId", deviceId);
		paramMap.put("deviceName", deviceName);

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			vo = session.selectOne("grpdev.sql.selectDeviceCommon", paramMap);
			if (vo != null) {
				for (DevTypeMgmtVO devType : devTypeList) {
					if (devType.getTypeNo().equals(vo.getDeviceType())) {
						vo.setDeviceTypeName(devType.getTypeName());
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return vo;
	}

	/**
	 * 삭제된 장치를 제외하고 장치정보를 조회한다.
	 * 
	 * @return 장치 리스트
	 */
	public List<DeviceMgmtVO> selectDeviceCommon() {
		List<DeviceMgmtVO> list = Lists.newArrayList();

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			list = session.selectList("grpdev.sql.selectDeviceCommon");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * 삭제된 장치를 제외한 장치전체를 조회한다.
	 * 
	 * @param rowCount
	 *            조회 개수
	 * @return 장치 List
	 */
	public List<DeviceMgmtVO> selectDeviceList(int rowCount) {
		return selectDeviceList(null, 0, rowCount);
	}

	/**
	 * 삭제된 장치를 제외한 해당그룹 장치전체를 조회한다.
	 * 
	 * @param groupId
	 *            장치그룹 ID
	 * @param rowCount
	 *            조회 개수
	 * @return 장치 List
	 */
	public List<DeviceMgmtVO> selectDeviceList(Integer groupId, int rowCount) {
		return selectDeviceList(groupId, 0, rowCount);
	}

	/**
	 * 삭제된 장치를 제외한 해당그룹 장치들을 부분 조회한다.
	 * 
	 * @param groupId
	 *            장치그룹 ID
	 * @param offset
	 *            부분 조회시 시작지점
	 * @param rowCount
	 *            조회 갯수
	 * @return 장치 List
	 */
	public List<DeviceMgmtVO> selectDeviceList(Integer groupId, int offset, int rowCount) {
		String groupCondition = "";
		if (groupId != null) {
			// groupId is an Integer, so the fragment only ever holds a number, for example " and
			// g.GROUP_ID in (7) ". A null groupId adds no group filter.
			groupCondition = new StringBuilder(" and g.GROUP_ID in (").append(groupId).append(") ").toString();
		}
		return selectDeviceListEx(offset, rowCount, groupCondition);
	}

	/**
	 * 삭제된 장치를 제외하고 부분 조회한다.(외부 session)
	 * 
	 * @param session
	 *            DB 컨넥션 객체
	 * @param devTypeList
	 *            장치 유형 리스트
	 * @param rowCount
	 *            조회 개수
	 * @return 장치 List
	 */
	public List<DeviceMgmtVO> selectDeviceListEx(SqlSession session, List<DevTypeMgmtVO> devTypeList, int rowCount) {
		List<DeviceMgmtVO> deviceList = new ArrayList<>();
		Map<String, Object> paramMap = Maps.newHashMap();

		// This session-based variant always starts at offset 0 and passes no subCondition.
		paramMap.put("offset", 0);
		paramMap.put("rowCount", rowCount);

		deviceList = session.selectList("grpdev.sql.selectDeviceListEx", paramMap);

		/* 장치타입명 바인딩 */
		for (DeviceMgmtVO vo : deviceList) {
			for (DevTypeMgmtVO devType : devTypeList) {
				if (devType.getTypeNo().equals(vo.getDeviceType())) {
					vo.setDeviceTypeName(devType.getTypeName());
					break;
				}
			}
		}

		/* 각 장치의 가용상태를 캐시된 장치정보로부터 검색하여 세팅한다. */
		if (CollectionUtils.isEmpty(deviceList) == false) {

			// Only sets avail to true. Devices the cache does not report as available keep
			// whatever value the VO already has.
			for (DeviceMgmtVO vo : deviceList) {
				if (DeviceCache.getInstance().isDeviceAvailable(vo.getDeviceId())) {
					vo.setAvail(true);
				}
			}
			return deviceList;
		}
		return deviceList;
	}

	/**
	 * 삭제된 장치를 제외하고 부분 조회한다.
	 * 
	 * @param offset
	 *            부분 조회시 시작지점
	 * @param rowCount
	 *            조회 갯수
	 * @param subCondition
	 *            추가 조건
	 * @return 장치 List
	 */
	public List<DeviceMgmtVO> selectDeviceListEx(int offset, int rowCount, String subCondition) {
		List<DevTypeMgmtVO> devTypeList = deviceTypeMgmtService.selectDeviceTypeList();
		List<DeviceMgmtVO> deviceList = new ArrayList<>();
		Map<String, Object> paramMap = Maps.newHashMap();

		paramMap.put("offset", offset);
		paramMap.put("rowCount", rowCount);
		paramMap.put("subCondition", subCondition);

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			deviceList = session.selectList("grpdev.sql.selectDeviceListEx", paramMap);

			/* 장치타입명 바인딩 */
			for (DeviceMgmtVO vo : deviceList) {
				for (DevTypeMgmtVO devType : devTypeList) {
					if (devType.getTypeNo().equals(vo.getDeviceType())) {
						vo.setDeviceTypeName(devType.getTypeName());
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		/* 각 장치의 가용상태를 캐시된 장치정보로부터 검색하여 세팅한다. */
		if (CollectionUtils.isEmpty(deviceList) == false) {

			// Availability is looked up after the session is closed, so it reflects the cache at
			// this moment, not the query.
			for (DeviceMgmtVO vo : deviceList) {
				if (DeviceCache.getInstance().isDeviceAvailable(vo.getDeviceId())) {
					vo.setAvail(true);
				}
			}
			return deviceList;
		}
		return deviceList;
	}

	/**
	 * 삭제된 장치를 제외한 해당 그룹의 장치전체를 조회한다.
	 * 
	 * @param groupId
	 *            그룹ID
	 * @return 장치 개수
	 */
	public int selectDeviceListCount(String groupId) {
		int count = 0;
		Map<String, String> paramMap = Maps.newHashMap();
		String groupCondition = "";
		if (groupId != null && groupId.isEmpty() == false) {
			// Single quotes are doubled so the id stays inside the quoted literal, for example a'b
			// becomes 'a''b'. A null or empty groupId counts devices in all groups.
			groupCondition = new StringBuilder(" and g.GROUP_ID = '").append(groupId.replace("'", "''")).append("' ").toString();
		}
		paramMap.put("groupCondition", groupCondition);

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			count = session.selectOne("grpdev.sql.selectDeviceListCount", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return count;
	}

	/**
	 * 삭제된 장치정보도 포함하고 장치전체를 조회한다.
	 *
	 * @param afterDate
	 *            해당날짜 이후로 생성된 장치 목록을 조회한다.
	 * @return 해당날짜 이후로 생성된 장치 목록(list)
	 */
	public List<DeviceMgmtVO> selectDeviceListIgnoreDeletion(String afterDate) {
		return selectDeviceListIgnoreDeletion(null, afterDate);
	}

	/**
	 * 삭제된 장치정보도 포함하고 장치전체를 조회한다.
	 * 
	 * @param deviceId
	 *            장치ID
	 * @param afterDate
	 *            해당날짜 이후로 생성된 장치 목록을 조회한다.
	 * @return 해당날짜 이후로 생성된 장치 목록(list)
	 */
	public List<DeviceMgmtVO> selectDeviceListIgnoreDeletion(String deviceId, String afterDate) {
		List<DevTypeMgmtVO> devTypeList = deviceTypeMgmtService.selectDeviceTypeList();
		List<DeviceMgmtVO> deviceList = new ArrayList<>();
		Map<String, String> paramMap = Maps.newHashMap();
		// afterDate is always passed, even when null. deviceId is added only when it is non-empty,
		// so an empty string behaves like no device filter.
		paramMap.put("afterDate", afterDate);
		if (StringUtils.isEmpty(deviceId) == false) {
			paramMap.put("deviceId", deviceId);
		}
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			deviceList = session.selectList("grpdev.sql.selectDeviceListIgnoreDeletion", paramMap);

			/* 장치타입명 바인딩 */
			for (DeviceMgmtVO vo : deviceList) {
				for (DevTypeMgmtVO devType : devTypeList) {
					if (devType.getTypeNo().equals(vo.getDeviceType())) {
						vo.setDeviceTypeName(devType.getTypeName());
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return deviceList;
	}

	/**
	 * 장치 정렬 순서를 업데이트 하는 기능입니다.
	 * 
	 * @param deviceId
	 *            장치ID
	 * @param orderNo
	 *            정렬 순서번호
	 */
	public void updateDeviceOrderNo(String deviceId, int orderNo) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> param = Maps.newHashMap();
			param.put("deviceId", deviceId);
			param.put("orderNo", orderNo);
			param.put("modDate", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			session.update("grpdev.sql.updateDeviceOrderNo", param);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 장치 로그 유지일을 조회하여 반환한다.
	 * 
	 * @return 장치 로그 유지일
	 */
	public List<Map<String, Object>> selectDeviceLogKeepDayList() {
		List<Map<String, Object>> logList = Lists.newArrayList();

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			logList = session.selectList("grpdev.sql.selectDeviceLogKeepDayList", "");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return logList;
	}

	/**
	 * 장치 로그 유지일을 업데이트한다.
	 * 
	 * @param watchLogKeepDay
	 *            장치 로그 유지일
	 * @return 성공:0 , 실패:1
	 */
	public int updateDeviceWatchLogKeepDay(int watchLogKeepDay) {
		int rtn = 0;

		Map<String, String> paramMap = Maps.newHashMap();
		// The value is sent to the mapper as a string, for example 30 becomes "30".
		paramMap.put("watchLogKeepDay", String.valueOf(watchLogKeepDay));
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			session.update("grpdev.sql.updateDeviceWatchLogKeepDay", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			rtn = 1;
		}
		return rtn;
	}

	/**
	 * 가용 상태인 장치들을 조회하여 반환한다.
	 * 
	 * @return 가용 장치목록
	 */
	public List<Map<String, Object>> selectAvailDeviceList() {
		List<Map<String, Object>> availDeviceList = Lists.newArrayList();
		// Without a pro license the list is capped at 10 devices. With one, the cap comes from
		// max_device_count and defaults to 1000.
		int limitCount = 10;
		if (LicenseManager.isProLicense()) {
			limitCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
		}
		Map<String, Integer> paramMap = Maps.newHashMap();
		paramMap.put("limit", limitCount);

		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			availDeviceList = session.selectList("grpdev.sql.selectAvailDeviceList", paramMap);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return availDeviceList;
	}

	/**
	 * 해당 장치의 정렬순서 번호를 데이터베이스로부터 조회한다.
	 * 
	 * @param deviceId
	 *            장치아이디
	 * @return 정렬순서 번호
	 */
	public int selectDeviceOrderNo(int deviceId) {
		int orderNo = 0;

		try (SqlSession session = s_memoryMapClient.getSqlSession(true);) {
			// If no row matches, unboxing the null result into int throws. That exception is
			// caught, so the method returns 0, and only the message is logged, without the stack
			// trace.
			orderNo = session.selectOne("grpdev.sql.selectDeviceOrderNo", deviceId);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return orderNo;
	}

	/**
	 * 이벤트 무시 설정매니저 정보를 가져오는 기능입니다.
	 * 
	 * @param deviceId
	 *            장치아이디
	 * @return 이벤트 무시 설정매니저 VO
	 */
	public DeviceSkipMgmtVO selectDeviceAlertSkip(int deviceId) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			Map<String, Object> param = Maps.newHashMap();
			param.put("deviceId", deviceId);
			List<DeviceSkipMgmtVO> list = session.selectList("grpdev.sql.selectDeviceAlertSkip", param);
			// Only the first row is used. Null is returned when there are no rows or the query
			// fails.
			if (list.size() > 0) {
				DeviceSkipMgmtVO vo = list.get(0);
				return vo;
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * 이벤트 무시 매니저 설정값을 업데이트 하는 기능입니다.
	 * 
	 * @param param
	 *            이벤트 무시 매니저 VO
	 */
	public void upsertDeviceAlertSkip(DeviceSkipMgmtVO param) {
		try (SqlSession session = s_memoryMapClient.getSqlSession();) {
			@SuppressWarnings("rawtypes")
			List list = session.selectList("grpdev.sql.selectDeviceAlertSkip", param);
			if ((list != null) && (list.size() > 0)) {
				session.update("grpdev.sql.updateDeviceAlertSkip", param);
			} else {
				session.insert("grpdev.sql.insertDeviceAlertSkip", param);
			}
		} catch (Exception e) {
			// Errors are logged without the stack trace and are not reported to the caller.
			logger.error(e.getMessage());
		}
	}
}
