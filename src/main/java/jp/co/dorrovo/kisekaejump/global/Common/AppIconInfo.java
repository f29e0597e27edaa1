/*
 * Captures a resolved activity's icon, label, package name and class name, loading the icon and
 * label through the given PackageManager at construction.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class AppIconInfo {

	public Drawable iconImage;
	public String iconName;
	public String packageName;
	public String activityName;

	public AppIconInfo(final ResolveInfo resolveInfo, final PackageManager packageManager) {
		iconImage = resolveInfo.loadIcon(packageManager);
		// The label is turned into a plain String once here.
		iconName = resolveInfo.loadLabel(packageManager).toString();
		packageName = resolveInfo.activityInfo.packageName;
		activityName = resolveInfo.activityInfo.name;
	}

}
