/*
 * Builds a readable name of the form @package:type/entry for an Android resource id.
 * getResourceName drops the package and its colon when the id's top byte is 0x7f, and returns a #
 * followed by the id in hex when no Resources are given. getResourceNameOrId uses that same hex
 * form when the lookup throws NotFoundException. A single shared INSTANCE holds the two helper
 * methods that the static methods call.
 */
package app.resources;

import android.content.res.Resources;

import kotlin.jvm.internal.Intrinsics;

/**
 * Obtain the text name of the resource.
 */
public final class ResourceNames {

    public static final ResourceNames INSTANCE = new ResourceNames();

    public static final String getResourceName(Resources r, int resourceId) throws Resources.NotFoundException {
        if (r == null) {
            return INSTANCE.formatId(resourceId);
        }
        int packageId = INSTANCE.getPackageId(resourceId);
        String packageName = "";
        String separator;
        if (packageId != 0x7f) {
            packageName = r.getResourcePackageName(resourceId);
            Intrinsics.checkNotNullExpressionValue(packageName, "r.getResourcePackageName(resourceId)");
            separator = ":";
        } else {
            separator = "";
        }

        String typeName = r.getResourceTypeName(resourceId);
        String entryName = r.getResourceEntryName(resourceId);
        // The capacity is the exact output length: the four parts plus one each for '@' and '/'.
        // For example, android:string/ok gives 1+7+1+6+1+2 = 18.
        String sb = new StringBuilder(packageName.length() + 1 + separator.length() + typeName.length() + 1 + entryName.length())
                .append("@").append(packageName).append(separator).append(typeName).append("/").append(entryName).toString();
        Intrinsics.checkNotNullExpressionValue(sb, "sb.toString()");
        return sb;
    }

    public static final String getResourceNameOrId(Resources r, int resourceId) {
        String sb;
        try {
            sb = getResourceName(r, resourceId);
        } catch (Resources.NotFoundException ignored) {
            sb = INSTANCE.formatId(resourceId);
        }
        return sb;
    }

    public final String formatId(int resourceId) {

        return '#' + Integer.toHexString(resourceId);
    }

    /**
     * Returns the top byte of the id. For example, 0x7f0a0012 gives 0x7f and 0x01040000 gives
     * 0x01.
     */
    public final int getPackageId(int resourceId) {
        return (resourceId >>> 24) & 0xff;
    }
}
