/*
 * Keeps named SSI counters in two tables, the value as a decimal string and the time it was last
 * zeroed, and stores them in ssicounters.properties in the server host's preference folder. The
 * constructor loads that file, or converts a legacy SSICounters.pref into it, and destroy writes
 * the tables back. Pages read counters through getCounterValue and getCounterZero, which create a
 * missing counter at 0 and zero the day, week and month counters once their period has passed. The
 * names daycnt, weekcnt, monthcnt and totalcnt are keyed per page; SSIAdmin edits the tables
 * directly while holding this object's lock.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public final class SSICounters {

	/**
	 * Written at the top of the file; each line starts with #, which ReadCounterPrefs skips.
	 */
	private static final String counterHdr = 
		"# \n" + 
		"\n" + 
		"# This file contains the SSI counters.\n" + 
		"# \n" + 
		"# <counter name>.value - the value of the counter\n" + 
		"# <counter name>.zero  - the last time the counter was zeroed\n";

	// The class specific strings
	private String serverHost;

	// SSI Counter Vars
	public Hashtable cntValues = new Hashtable();
	/**
	 * Keyed like cntValues; holds the Date each counter was created or last zeroed, written to the
	 * file through Date.toString.
	 */
	public Hashtable cntZeros = new Hashtable();
	
	/**
	 * Loading in the constructor fills the tables before any page asks for a counter.
	 */
	public SSICounters(String serverHost) {
		this.serverHost = serverHost;
		ReadCounterPrefs();
	}

	public void destroy() {
		WriteCounterPrefs();	
	}	

	/**
	 * Finds the key, creates the counter at 0 if its value is missing, applies any due period
	 * reset, then adds one when increment is set. For example, a stored 41 returns and stores 42
	 * with increment, or returns 41 without.
	 */
	public synchronized String getCounterValue(HttpServletRequest req, String var, boolean increment) {
		
		String name = getCounterName(req, var);
		String value = (String) cntValues.get(name);

		if (value == null) {
			cntValues.put(name, "0");
			cntZeros.put(name, new Date());
			value = new String("0");
		}
		
		// After a reset the value is read again, so a day counter from yesterday comes back as 0,
		// or 1 if incremented.
		if (counterReset(var, name)) 
			value = (String) cntValues.get(name);

		if (increment) {
			int num = Integer.parseInt(value) + 1;
			value = String.valueOf(num);
			cntValues.put(name, value);
		}

		return (value);
	}

	/**
	 * Same create-then-reset order as getCounterValue, but returns the zero date; a reset makes it
	 * the current time.
	 */
	public synchronized Date getCounterZero(HttpServletRequest req, String var) {
		
		String name = getCounterName(req, var);
		Date value = (Date) cntZeros.get(name);
	
		if (value == null) {
			Date nowDate = new Date();
			cntValues.put(name, "0");
			cntZeros.put(name, nowDate);
			value = nowDate;
		}

		if (counterReset(var, name))	
			value = (Date) cntZeros.get(name);

		return (value);
	}

	/**
	 * For example, daycnt on a page whose real path is /docs/a.shtml is stored as that path plus
	 * the file separator plus daycnt, while any other name is one key shared by every page.
	 */
	private String getCounterName(HttpServletRequest req, String var) {	
		
		String name;
		// derive the key to store the counter value
		// the page counters are kept per page, so their key is the real path of the requested page + the counter name
		if (!var.equals("daycnt") && !var.equals("weekcnt") && !var.equals("monthcnt") && !var.equals("totalcnt"))
			name = var;
		else 
			name = new StringBuffer(String.valueOf(req.getRealPath(((Request) req).URI()))).append(ServletExec.FS).append(var).toString();
			
		return (name);
	}
	
	/**
	 * When the counter's period has ended, sets it to 0 with the current time and returns true so
	 * callers read the tables again; totalcnt and every other name never reset here.
	 */
	private boolean counterReset(String var, String name) {
		
		// A day counter resets when day of month, month or year differs from its zero date, so the
		// first request after midnight zeroes it.
		if (var.equals("daycnt")) {
			Date nowDate = new Date();
			Date zeroDate = (Date) cntZeros.get(name);
			if ((nowDate.getDate() != zeroDate.getDate()) || (nowDate.getMonth() != zeroDate.getMonth()) || (nowDate.getYear() != zeroDate.getYear())) {
				cntValues.put(name, "0");
				cntZeros.put(name, nowDate);
				return (true);
			}
		} else if (var.equals("weekcnt")) {
			Date nowDate = new Date();
			Date zeroDate = (Date) cntZeros.get(name);
			// getDay counts Sunday as 0, so the end is the next Sunday: zeroed on Wednesday the
			// 10th gives daysLeft 4 and dayMonthEnd 14, and zeroed on a Sunday gives a full 7
			// days.
			int daysLeft = 7 - zeroDate.getDay(); // days until the end of the week
			int dayMonthEnd = zeroDate.getDate() + daysLeft;
			int mth = zeroDate.getMonth(), yr = zeroDate.getYear();
			int febDays = 28;
			if (zeroDate.getYear() % 4 == 0) febDays++;
			// An end day past the length of the zero date's month wraps into the next month:
			// Tuesday January 30 gives 30 + 5 = 35, which becomes February 4. February counts 29
			// days when getYear is divisible by 4.
			switch (mth) {
				case 0: if (dayMonthEnd > 31) {
					dayMonthEnd -= 31;
					mth++;
				}
				break;
				case 1: if (dayMonthEnd > febDays) {
					dayMonthEnd -= febDays;
					mth++;
				}
				break;
				case 2: if (dayMonthEnd > 31) {
					dayMonthEnd -= 31;
					mth++;
				}
				break;
				case 3: if (dayMonthEnd > 30) {
					dayMonthEnd -= 30;
					mth++;
				}
				break;
				case 4: if (dayMonthEnd > 31) {
					dayMonthEnd -= 31;
					mth++;
				}
				break;
				case 5: if (dayMonthEnd > 30) {
					dayMonthEnd -= 30;
					mth++;
				}
				break;
				case 6: if (dayMonthEnd > 31) {
					dayMonthEnd -= 31;
					mth++;
				}
				break;
				case 7: if (dayMonthEnd > 31) {
					dayMonthEnd -= 31;
					mth++;
				}
				break;
				case 8: if (dayMonthEnd > 30) {
					dayMonthEnd -= 30;
					mth++;
				}
				break;
				case 9: if (dayMonthEnd > 31) {
					dayMonthEnd -= 31;
					mth++;
				}
				break;
				case 10: if (dayMonthEnd > 30) {
					dayMonthEnd -= 30;
					mth++;
				}
				break;
				// December wraps into January of the following year.
				case 11: if (dayMonthEnd > 31) {
					dayMonthEnd -= 31;
					mth = 0;
					yr++;
				}
				break;
			}
			// The reset happens on or after the computed end date, comparing year, then month,
			// then day.
			if ((nowDate.getYear() > yr) ||
				(nowDate.getYear() == yr && nowDate.getMonth() > mth) ||
				(nowDate.getYear() == yr && nowDate.getMonth() == mth && nowDate.getDate() >= dayMonthEnd)) {
				cntValues.put(name, "0");
				cntZeros.put(name, nowDate);
				return (true);
			}
		} else if (var.equals("monthcnt")) {
			// A month counter resets on the first request whose month or year differs from its
			// zero date.
			Date nowDate = new Date();
			Date zeroDate = (Date) cntZeros.get(name);
			if ((nowDate.getMonth() != zeroDate.getMonth()) || (nowDate.getYear() != zeroDate.getYear())) {
				cntValues.put(name, "0");
				cntZeros.put(name, nowDate);
				return (true);
			}
		}
		
		return (false);
	}
	
	/**
	 * Splits loaded entries into the two tables by suffix: /docs/a.shtml/daycnt.value=12 puts 12
	 * under /docs/a.shtml/daycnt. A zero date written as null, as happens for a counter with no
	 * date, is skipped, and a date the Date constructor cannot parse is logged and skipped without
	 * ending the loop.
	 */
	private void UpdateCounterPrefs(Properties props) {
		
		Enumeration keys = props.keys();
		String key, val;
		
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			val = (String) props.get(key);
			if (key.endsWith(".value")) 
				cntValues.put(key.substring(0, key.length() - 6), val);					
			else if (key.endsWith(".zero") && !val.equals("null")) {
				try {
					cntZeros.put(key.substring(0, key.length() - 5), new Date(val));		
				} catch (Exception e) { 
					System.out.println("UpdateCounterPrefs exception: " + e); 
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Failures are caught and logged, leaving the tables as far as they had been filled.
	 */
	private void ReadCounterPrefs() {
		
		try {
			String counters = ServletExec.ReadFile(new StringBuffer(String.valueOf(ServletExec.prefFolder)).append(serverHost).append(ServletExec.FS).append("ssicounters.properties").toString());

			if (counters != null) {				// Preferred way to read ssicounters.properties file using java.util.Properties
				Properties props = new Properties();
				StringTokenizer tok = new StringTokenizer(counters, "\r\n");
				String key;

				while (tok.hasMoreTokens()) {
					key = tok.nextToken().trim();
					if (key.length() > 0 && key.charAt(0) != '#') {	// To accomodate comments in the file
						// Splitting at the last = keeps a key that holds = whole; a line with no =
						// or only a leading one ends the load before UpdateCounterPrefs, so no
						// counter from the file is kept.
						if (key.lastIndexOf('=') > 0) {		// a value never holds '=', a key (a page's path) may
							props.put(key.substring(0, key.lastIndexOf('=')).trim(), key.substring(key.lastIndexOf('=') + 1).trim());
							continue;
						} else 
							return;
					}
				}

				UpdateCounterPrefs(props);
			} else {					// Will only get into this block if ssicounters.properties file doesn't exist
				String legacyFilePath = new StringBuffer(String.valueOf(ServletExec.prefFolder)).append(serverHost).append(ServletExec.FS).append("SSICounters.pref").toString();
				String legacyFile = ServletExec.ReadFile(legacyFilePath);	
				
				if (legacyFile != null) {      		 // Old SSICounters.pref format
					// The legacy file holds two name=value lines per counter, value first and zero
					// date second, read alternately; hits=5 followed by hits= and a date fills
					// both tables for hits.
					StringTokenizer st = new StringTokenizer(legacyFile, "=\r\n");
					String name;              
					boolean isValue = true;             
					       
					while (st.hasMoreTokens()) {  	// Grab the name and value of the counter
						name = st.nextToken();
						// A name without a value stops the conversion, leaving the legacy file in
						// place and the new file unwritten.
						if (!st.hasMoreTokens())
							return;
						String value = st.nextToken();
						if (isValue) {
							cntValues.put(name, value);
							isValue = false;
						} else {
							cntZeros.put(name, new Date(value));
							isValue = true;
						}
					}
					(new File(legacyFilePath)).delete();
				}
                // ssicounters.properties doesn't exist yet, so write the counters to disk
				WriteCounterPrefs();
			}

		} catch (SecurityException e) {
			System.out.println("ServletExec:  ReadCounterPrefs() exception: " + e);
			System.out.println("ServletExec:  Add SSICounters.pref to read/write directories and files.");
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("ServletExec:  ReadCounterPrefs exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole file from the tables: the header, then a .value and a .zero line for each
	 * key in cntValues, with a missing zero date written as null.
	 */
	private void WriteCounterPrefs() {
	
		try {

			String prefsFilename = new StringBuffer(String.valueOf(ServletExec.prefFolder)).append(serverHost).append(ServletExec.FS).append("ssicounters.properties").toString();

			File prefsFile = new File(prefsFilename);
			// An existing read-only file is left as it is; the failure is only logged.
			if (prefsFile.exists() && !prefsFile.canWrite()) {
				System.err.println("Couldn't write to existing file: " + prefsFilename);
				return;
			}

			// Opening the stream truncates the earlier contents, so counters removed from the
			// tables also vanish from the file.
			FileOutputStream pos = new FileOutputStream(prefsFile);

			PrintStream ps = new PrintStream(pos);

			ps.print(counterHdr);

			Enumeration keys = cntValues.keys();
			String key;

			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				ps.print(new StringBuffer(String.valueOf(key)).append(".value=").append(cntValues.get(key)).append("\n").toString());
				ps.print(new StringBuffer(String.valueOf(key)).append(".zero=").append(cntZeros.get(key)).append("\n").toString());	
			}

			ps.close();
			pos.close();

			ServletExec.setToWebSTARCreator(prefsFile);			
		
		} catch (SecurityException e) {
			System.out.println("ServletExec:  WriteCounterPrefs() exception: " + e);
			System.out.println("ServletExec:  Add ssicounters.properties to read/write directories and files.");	
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("ServletExec:  WriteCounterPrefs exception: " + e);
			e.printStackTrace();
		}
	}
}
