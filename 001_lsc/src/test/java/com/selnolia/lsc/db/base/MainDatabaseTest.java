/*
 * Starts the main database once for the class, then checks what the services see in memory and
 * what is written back to the file. The first three tests read and write through
 * AccountMgmtService and EnvironmentMgmtService. The last one makes changes in memory, forces
 * upsertToFileDatabase, and then opens the SQLite file directly over JDBC, without the services,
 * to confirm the rows reached disk. All tests share one memory database, so each test uses
 * different user ids and variable names.
 */
package com.selnolia.lsc.db.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.account.service.AccountMgmtService;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;

/**
 * The main database as the application starts it: update.sql runs on kallista.data in the test
 * home, the shared memory database is restored from that file, and the services work on it.
 */
public class MainDatabaseTest {

	/**
	 * The file the memory database is written back to; the last test reads it directly.
	 */
	private static File dbFile;

	@BeforeClass
	public static void start() {
		File home = TestHome.get();
		// The instance is not kept, because only its setup of the shared database matters.
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		dbFile = new File(home, "etc/db/kallista.data");
	}

	@Test
	public void administratorFromUpdateSqlIsRestoredIntoMemory() {
		AccountMgmtService accounts = new AccountMgmtService();
		UserMgmtVO admin = accounts.selectUserWithPassword("admin");
		assertEquals("0", admin.getUserType());
		// Stored passwords are hex SHA-256 digests, which matches the SHA256 value in the
		// algorithm column.
		assertEquals(DigestUtils.sha256Hex("Lsc-Admin1"), admin.getUserPassword());
		assertEquals("SHA256", admin.getHashAlg());
		assertTrue(accounts.selectUserMenuList("admin").contains("2000"));
	}

	@Test
	public void userAddedIsFoundByIdAndPasswordButListedWithoutIt() {
		AccountMgmtService accounts = new AccountMgmtService();
		UserMgmtVO vo = new UserMgmtVO();
		vo.setUserId("operator1");
		vo.setUserName("Operator");
		vo.setUserType("1");
		vo.setUserPassword(DigestUtils.sha256Hex("secret"));
		vo.setHashAlg("SHA256");
		// For insertUser, success is 0, not the row count that other services return.
		assertEquals(0, accounts.insertUser(vo, Arrays.asList("2000", "3000")));

		UserMgmtVO found = accounts.selectUserWithPassword("operator1");
		assertEquals(DigestUtils.sha256Hex("secret"), found.getUserPassword());
		assertEquals("Operator", found.getUserName());
		assertEquals(1, accounts.selectUserTotalCount("operator1", null));
		// The plain lookup leaves the password out, while selectUserWithPassword returns it.
		assertNull(accounts.selectUser("operator1").getUserPassword());
		assertEquals(Arrays.asList("2000", "3000"), accounts.selectUserMenuList("operator1"));

		// an update without a password keeps the stored one
		vo.setUserName("Operator 2");
		vo.setUserPassword("");
		vo.setHashAlg(null);
		accounts.updateUser(vo, null, false);
		found = accounts.selectUserWithPassword("operator1");
		assertEquals("Operator 2", found.getUserName());
		assertEquals(DigestUtils.sha256Hex("secret"), found.getUserPassword());
	}

	@Test
	public void environmentValueIsStoredReadAndReplaced() {
		EnvironmentMgmtService env = new EnvironmentMgmtService();
		env.updateVariables(Collections.singletonMap("trace_count", "12"));
		assertEquals("12", env.getValue("trace_count"));
		env.updateVariables(Collections.singletonMap("trace_count", "20"));
		// The stored 20 comes back as an int and wins over the default of 30.
		assertEquals(20, env.getInteger("trace_count", 30));
		// An unknown variable gives the supplied default instead of null.
		assertEquals("dflt", env.getValue("no_such_var", "dflt"));
	}

	@Test
	public void memoryChangesAreWrittenBackToTheFile() throws Exception {
		new EnvironmentMgmtService().updateVariables(Collections.singletonMap("mail_header", "to file"));
		AccountMgmtService accounts = new AccountMgmtService();
		UserMgmtVO vo = new UserMgmtVO();
		vo.setUserId("filed");
		vo.setUserName("Filed");
		vo.setUserType("1");
		vo.setUserPassword(DigestUtils.sha256Hex("x"));
		vo.setHashAlg("SHA256");
		accounts.insertUser(vo, Arrays.asList("2000"));

		// Forces the write-back, with the epoch as its date argument; the direct JDBC reads below
		// see only what this call put on disk.
		new SqliteMemoryDatabase().upsertToFileDatabase(new Date(0));

		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
				ResultSet env = conn.createStatement().executeQuery("select VAL from ODI_ENV where VAR_NM = 'mail_header'");) {
			assertTrue(env.next());
			assertEquals("to file", env.getString(1));
			ResultSet menu = conn.createStatement().executeQuery(
					"select count(*) from ODI_USER u join ODI_USER_MENU m on m.USER_ID = u.USER_ID where u.USER_ID = 'filed'");
			// One joined row shows that both the user and its menu link reached the file.
			assertEquals(1, menu.getInt(1));
			ResultSet servers = conn.createStatement().executeQuery("select count(*) from ODI_SERVER");
			assertEquals(6, servers.getInt(1));
		}
	}
}
