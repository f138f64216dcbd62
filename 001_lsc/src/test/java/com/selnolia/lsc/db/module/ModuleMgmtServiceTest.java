/*
 * Feeds one set of reference data (a maker, a device, an OS, a module, an item and a setting) into
 * ModuleMgmtService as JSON array strings inside a PacificResult, then queries it back. The rows
 * are linked by id: the device names maker 9101, the OS names maker 9101 and device 9201, the item
 * names module TS9101, and the setting names item MI9101. Device and OS lookups key on the maker
 * and device OIDs, while item lookups key on maker id, device code id and collect type.
 */
package com.selnolia.lsc.db.module;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.module.service.ModuleMgmtService;
import com.selnolia.lsc.db.module.vo.ModuleMgmtVO;
import com.selnolia.lsc.service.pacific.PacificResult;

public class ModuleMgmtServiceTest {

	private static ModuleMgmtService service;

	@BeforeClass
	public static void setUp() {
		TestHome.get();
		service = new ModuleMgmtService();
	}

	@Test
	public void latestModuleDataIsUpsertedAndReadBack() {
		// Each field holds one reference list as a JSON array string; collectSettingList is sent
		// as an empty array.
		PacificResult data = new PacificResult();
		data.putField("makerList", "[{\"device_maker_id\":9101,\"maker_oid\":\"1.3.6.1.4.1.9101\",\"maker_name\":\"Maker A\",\"last_update\":\"2024-05-01 10:00:00\"}]");
		data.putField("deviceList", "[{\"device_code_id\":9201,\"device_maker_id\":9101,\"device_oid\":\"1.3.6.1.4.1.9101.1\",\"device_name\":\"Router A\",\"last_update\":\"2024-05-02 10:00:00\"}]");
		data.putField("osList", "[{\"device_os_id\":9301,\"device_maker_id\":9101,\"device_code_id\":9201,\"os_oid\":\"1.3.6.1.2.1.1.1.0\",\"os_name\":\"OS 7\",\"os_type_name\":\"7\",\"last_update\":\"2024-05-03 10:00:00\"}]");
		data.putField("moduleList", "[{\"id_mon_module\":\"TS9101\",\"collect_type\":\"SNP\",\"mon_mod_param\":\"[]\",\"timeout\":\"10\",\"analysis_type\":\"1\",\"version\":\"1.0\",\"last_update\":\"2024-05-04 10:00:00\"}]");
		data.putField("itemList", "[{\"id_mon_item\":\"MI9101\",\"id_mon_module\":\"TS9101\",\"collect_type\":\"SNP\",\"collect_name\":\"cpu\",\"collect_disp_name\":\"CPU\",\"collect_disp_name_en\":\"CPU usage\",\"mon_item_param\":\"[]\",\"last_update\":\"2024-05-05 10:00:00\"}]");
		data.putField("settingList", "[{\"device_maker_id\":-1,\"device_code_id\":-1,\"id_mon_item\":\"MI9101\",\"mon_ana_param\":\"[]\",\"last_update\":\"2024-05-06 10:00:00\"}]");
		data.putField("collectSettingList", "[]");
		service.upsertModuleLatestData(data);

		// The device list is filtered by the maker OID, not by the numeric maker id.
		List<Map<String, String>> devices = service.selectDeviceCodeList(Map.of("maker", "1.3.6.1.4.1.9101"));
		assertEquals("Router A", devices.get(0).get("device_name"));
		List<Map<String, String>> os = service.selectDeviceOSList(Map.of("maker", "1.3.6.1.4.1.9101", "device", "1.3.6.1.4.1.9101.1"));
		assertEquals("7", os.get(0).get("os_type_name"));

		// a device with no items of its own gets the default (-1) items
		ModuleMgmtVO vo = new ModuleMgmtVO();
		vo.setDeviceMakerId(9101L);
		vo.setDeviceCodeId(9201L);
		vo.setCollectType("SNP");
		// The only setting row has device_maker_id and device_code_id -1, so this lookup for 9101
		// and 9201 reaches item MI9101 through it.
		assertEquals("CPU usage", service.selectMapMonItemList(vo).get(0).get("collect_disp_name_en"));
		vo.setMonItemId("MI9101");
		// With the item id set, the parameter lookup names the module that the item belongs to.
		assertEquals("TS9101", service.selectMonItemParam(vo).getIdMonModule());
		// settingLastUpdate equals the last_update of the settingList row.
		assertEquals("2024-05-06 10:00:00", service.getLastUpdateList().get("settingLastUpdate"));
	}
}
