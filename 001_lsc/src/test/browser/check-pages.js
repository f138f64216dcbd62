/*
 * Headless browser check of a running server (README start): logs in, lists the menu, opens the
 * 17 menu pages of MenuController, reports any error page, logs out. Not part of the Maven build.
 *   npm install playwright-core
 *   node check-pages.js            (BASE, LSC_USER, LSC_PW, CHROMIUM override the defaults)
 * Exit code 1 when a page shows the error page; /lsc_sys_synchronism.html is expected to be refused
 * while no service licence is installed (menu 3002 is shown only with it).
 */
const { chromium } = require('playwright-core');
const fs = require('fs');
const os = require('os');
const path = require('path');

const base = process.env.BASE || 'http://localhost:8080';
const pages = ['/lsc_mon_dsv.html', '/lsc_mon_dashboard.html', '/lsc_mon_warning.html',
	'/lsc_col_device.html', '/lsc_col_watch.html', '/lsc_col_oid.html', '/lsc_col_bulk.html',
	'/lsc_sys_environment.html', '/lsc_sys_plugin.html', '/lsc_sys_license.html', '/lsc_sys_vup.html',
	'/lsc_sys_account.html', '/lsc_sys_synchronism.html', '/lsc_sys_support.html',
	'/lsc_sys_troubleshooting.html', '/lsc_log_search.html', '/lsc_log_bgtask.html'];
const licensed = ['/lsc_sys_synchronism.html'];

(async () => {
	const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'lsc-chromium-'));
	const ctx = await chromium.launchPersistentContext(dir, {
		executablePath: process.env.CHROMIUM || '/usr/bin/chromium', headless: true,
		args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking',
			'--disable-component-update', '--disable-sync'] });
	const page = ctx.pages()[0] || await ctx.newPage();
	page.on('pageerror', e => console.log('script error', page.url(), e.message));
	let bad = 0;
	try {
		await page.goto(base + '/');
		await page.fill('#user_id', process.env.LSC_USER || 'admin');
		await page.fill('#password', process.env.LSC_PW || 'Lsc-Admin1');
		await Promise.all([page.waitForNavigation(), page.click('button[type=submit]')]);
		console.log('logged in:', page.url());
		console.log('menu:', (await page.$$eval('nav a, a', as => as.map(a => a.textContent.trim()))).join(' | '));
		for (const p of pages) {
			const resp = await page.goto(base + p);
			const error = await page.$('#error') ? await page.textContent('#error') : '';
			console.log(resp.status(), p, error ? 'error page: ' + error : 'ok');
			if (error && !licensed.includes(p)) bad++;
		}
		await Promise.all([page.waitForNavigation(), page.click('#logout')]);
		console.log('logged out:', page.url(), await page.$('#loginForm') ? '(login form)' : '(NO login form)');
		if (!await page.$('#loginForm')) bad++;
	} finally {
		await ctx.close();
		fs.rmSync(dir, { recursive: true, force: true });
	}
	process.exit(bad ? 1 : 0);
})().catch(e => { console.error(e); process.exit(1); });
