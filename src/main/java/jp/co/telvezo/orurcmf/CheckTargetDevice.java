/*
 * Reports whether the running device appears in a fixed list of manufacturer and model pairs.
 */
package jp.co.telvezo.orurcmf;

import android.os.Build;

/**
 * 機種チェック。このアプリは下に挙げる対象機種でだけ動作します。
 */
public class CheckTargetDevice {

	/** 対象機種の {製造元, 機種名}。 */
	private static final String[][] TARGET_MODELS = {
			{ "TELVEZO", "TZ-S01" },
			{ "TELVEZO", "TZ-S02" },
			{ "TELVEZO", "TZ-T01" },
	};

	public static boolean isTargetDevice() {
		for (String[] model : TARGET_MODELS) {
			// The manufacturer matches ignoring case, but the model must match exactly.
			if (model[0].equalsIgnoreCase(Build.MANUFACTURER) && model[1].equals(Build.MODEL)) {
				return true;
			}
		}
		return false;
	}
}
