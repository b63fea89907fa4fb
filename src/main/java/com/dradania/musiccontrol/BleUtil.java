/*
 * Converts between strings and UTF-8 bytes, and decides which characters a watch can show.
 * getBytes with a limit cuts only between whole code points, so no character is split.
 * convertToDisplayString picks a device type from the device name, replaces characters through
 * that type's substitution table, keeps code points that fall inside the type's displayable
 * ranges, and turns every other code point into SUBSTITUTE_CHAR. checkDisplayString runs that
 * conversion and reports whether any substitute appeared. Static blocks build the tables once into
 * SparseIntArray maps, which are only read afterwards.
 */
package com.dradania.musiccontrol;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.UnsupportedEncodingException;

final class BleUtil
{
    private static final String TAG = BleUtil.class.getSimpleName();

    /**
     * Marks a code point that cannot be displayed. The GSHOCK and GMIX ranges include this value,
     * so an input that already holds it is kept, yet checkDisplayString still rejects it.
     */
    public static final char SUBSTITUTE_CHAR = 0x1a;

    private enum DeviceType
    {
        GSHOCK(new String[]{"CASIO GB-"}),
        GMIX(new String[]{"CASIO GBA-"});

        private final String[] mContainNames;

        DeviceType(final String[] aContainNames)
        {
            mContainNames = aContainNames;
        }

        /**
         * Returns the first type whose fragment occurs anywhere in the name. A null name or no
         * match gives null, which leads to the minimum tables. The fragments do not overlap:
         * "CASIO GBA-400" does not contain "CASIO GB-", so it maps to GMIX.
         */
        public static DeviceType getDeviceType(final String aDeviceName)
        {
            if (aDeviceName != null)
            {
                for (final DeviceType deviceType : values())
                {
                    for (final String containName : deviceType.mContainNames)
                    {
                        if (aDeviceName.contains(containName))
                        {
                            return deviceType;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Used when the device type is unknown.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_MINIMUM =
            new int[][]
                    {   // SPACE-~
                            {0x0020, 0x007e},
                    };

    /**
     * Keyed by range start, with the inclusive range end as value. A second range with the same
     * start would replace the first.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_MINIMUM_MAP = new SparseIntArray();
    static
    {
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_MINIMUM.length; ++i)
        {
            DISPLAY_CODE_POINT_RANGE_MINIMUM_MAP
                    .put(DISPLAY_CODE_POINT_RANGE_MINIMUM[i][0], DISPLAY_CODE_POINT_RANGE_MINIMUM[i][1]);
        }
    }

    /**
     * Never filled, so every device other than GSHOCK gets no character substitution, GMIX
     * included.
     */
    private static final SparseIntArray SPECIAL_CODE_POINT_MIINIMUM_MAP = new SparseIntArray();

    private static final int[][] DISPLAY_CODE_POINT_RANGE_GSHOCK =
            new int[][]
                    {   // displayable code point ranges {start, end}
                            {0x001a, 0x001a},
                            {0x0020, 0x007e},
                            {0x00a1, 0x00ff},
                            {0x0152, 0x0153},
                            {0x0160, 0x0161},
                            {0x0178, 0x0178},
                            {0x017d, 0x017e},
                            {0x20ac, 0x20ac},
                            {0x3041, 0x308d},
                            {0x308f, 0x308f},
                            {0x3092, 0x3093},
                            {0x30a1, 0x30ed},
                            {0x30ef, 0x30ef},
                            {0x30f2, 0x30f4},
                            {0x30fc, 0x30fc},
                            {0xff61, 0xff9f},
                    };

    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_GSHOCK_MAP = new SparseIntArray();
    static
    {
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GSHOCK.length; ++i)
        {
            DISPLAY_CODE_POINT_RANGE_GSHOCK_MAP
                    .put(DISPLAY_CODE_POINT_RANGE_GSHOCK[i][0], DISPLAY_CODE_POINT_RANGE_GSHOCK[i][1]);
        }
    }

    /** 変換：全角--> 半角 */
    private static final int[][] SPECIAL_CODE_POINT_GSHOCK =
            new int[][]
                    {
                            {0x3000, 0x0020},
                            {0x3001, 0x002c},
                            {0x3002, 0x002e},
                            {0x3008, 0x003c},
                            {0x3009, 0x003e},
                            {0x300a, 0x00ab},
                            {0x300b, 0x00bb},
                            {0x300c, 0xff62},
                            {0x300d, 0xff63},
                            {0x301c, 0x007e},
                            {0x3099, 0xff9e},
                            {0x309a, 0xff9f},
                            {0x309b, 0xff9e},
                            {0x309c, 0xff9f},
                            {0x30fb, 0xff65},
                            {0xff01, 0x0021},
                            {0xff02, 0x0022},
                            {0xff03, 0x0023},
                            {0xff04, 0x0024},
                            {0xff05, 0x0025},
                            {0xff06, 0x0026},
                            {0xff07, 0x0027},
                            {0xff08, 0x0028},
                            {0xff09, 0x0029},
                            {0xff0a, 0x002a},
                            {0xff0b, 0x002b},
                            {0xff0c, 0x002c},
                            {0xff0d, 0x002d},
                            {0xff0e, 0x002e},
                            {0xff0f, 0x002f},
                            {0xff10, 0x0030},
                            {0xff11, 0x0031},
                            {0xff12, 0x0032},
                            {0xff13, 0x0033},
                            {0xff14, 0x0034},
                            {0xff15, 0x0035},
                            {0xff16, 0x0036},
                            {0xff17, 0x0037},
                            {0xff18, 0x0038},
                            {0xff19, 0x0039},
                            {0xff1a, 0x003a},
                            {0xff1b, 0x003b},
                            {0xff1c, 0x003c},
                            {0xff1d, 0x003d},
                            {0xff1e, 0x003e},
                            {0xff1f, 0x003f},
                            {0xff20, 0x0040},
                            {0xff21, 0x0041},
                            {0xff22, 0x0042},
                            {0xff23, 0x0043},
                            {0xff24, 0x0044},
                            {0xff25, 0x0045},
                            {0xff26, 0x0046},
                            {0xff27, 0x0047},
                            {0xff28, 0x0048},
                            {0xff29, 0x0049},
                            {0xff2a, 0x004a},
                            {0xff2b, 0x004b},
                            {0xff2c, 0x004c},
                            {0xff2d, 0x004d},
                            {0xff2e, 0x004e},
                            {0xff2f, 0x004f},
                            {0xff30, 0x0050},
                            {0xff31, 0x0051},
                            {0xff32, 0x0052},
                            {0xff33, 0x0053},
                            {0xff34, 0x0054},
                            {0xff35, 0x0055},
                            {0xff36, 0x0056},
                            {0xff37, 0x0057},
                            {0xff38, 0x0058},
                            {0xff39, 0x0059},
                            {0xff3a, 0x005a},
                            {0xff3b, 0x005b},
                            {0xff3c, 0x005c},
                            {0xff3d, 0x005d},
                            {0xff3e, 0x005e},
                            {0xff3f, 0x005f},
                            {0xff40, 0x0060},
                            {0xff41, 0x0061},
                            {0xff42, 0x0062},
                            {0xff43, 0x0063},
                            {0xff44, 0x0064},
                            {0xff45, 0x0065},
                            {0xff46, 0x0066},
                            {0xff47, 0x0067},
                            {0xff48, 0x0068},
                            {0xff49, 0x0069},
                            {0xff4a, 0x006a},
                            {0xff4b, 0x006b},
                            {0xff4c, 0x006c},
                            {0xff4d, 0x006d},
                            {0xff4e, 0x006e},
                            {0xff4f, 0x006f},
                            {0xff50, 0x0070},
                            {0xff51, 0x0071},
                            {0xff52, 0x0072},
                            {0xff53, 0x0073},
                            {0xff54, 0x0074},
                            {0xff55, 0x0075},
                            {0xff56, 0x0076},
                            {0xff57, 0x0077},
                            {0xff58, 0x0078},
                            {0xff59, 0x0079},
                            {0xff5a, 0x007a},
                            {0xff5b, 0x007b},
                            {0xff5c, 0x007c},
                            {0xff5d, 0x007d},
                            {0xff5e, 0x007e},
                            {0xffe0, 0x00a2},
                            {0xffe1, 0x00a3},
                            {0xffe2, 0x00ac},
                            {0xffe3, 0x00af},
                            {0xffe4, 0x00a6},
                            {0xffe5, 0x00a5},
                    };

    /**
     * Looked up before the ranges, and a mapped value is used as it is, without a check against
     * the display ranges. For example, 0xff21 becomes 0x0041. No entry may map to 0, because get
     * returns 0 for a missing key.
     */
    private static final SparseIntArray SPECIAL_CODE_POINT_GSHOCK_MAP = new SparseIntArray();
    static
    {
        for (int i = 0; i < SPECIAL_CODE_POINT_GSHOCK.length; ++i)
        {
            SPECIAL_CODE_POINT_GSHOCK_MAP.put(SPECIAL_CODE_POINT_GSHOCK[i][0], SPECIAL_CODE_POINT_GSHOCK[i][1]);
        }
    }

    /**
     * GMIX uses the empty substitution map, so full-width forms are kept as they are here through
     * the 0xff01 to 0xff5e range.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GMIX =
            new int[][]
                    { // displayable code point ranges {start, end}
                            {0x001a, 0x001a},
                            {0x0020, 0x007e},
                            {0x00a5, 0x00a6},
                            {0x00ab, 0x00ad},
                            {0x00af, 0x00b1},
                            {0x00b4, 0x00b4},
                            {0x00b7, 0x00b8},
                            {0x00bb, 0x00bb},
                            {0x3000, 0x3002},
                            {0x3008, 0x300d},
                            {0x301c, 0x301c},
                            {0x3041, 0x308d},
                            {0x308f, 0x308f},
                            {0x3092, 0x3093},
                            {0x3099, 0x309c},
                            {0x30a1, 0x30ed},
                            {0x30ef, 0x30ef},
                            {0x30f2, 0x30f4},
                            {0x30fb, 0x30fc},
                            {0xff01, 0xff5e},
                            {0xff61, 0xff9f},
                            {0xffe2, 0xffe5},
                    };

    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_GMIX_MAP = new SparseIntArray();
    static
    {
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GMIX.length; ++i)
        {
            DISPLAY_CODE_POINT_RANGE_GMIX_MAP.put(DISPLAY_CODE_POINT_RANGE_GMIX[i][0], DISPLAY_CODE_POINT_RANGE_GMIX[i][1]);
        }
    }

    private BleUtil()
    {
        super();
    }

    /**
     * A null string gives an empty array rather than an exception. Every Java platform supports
     * UTF-8, so the catch is not expected to run.
     */
    public static byte[] getBytes(final String aValue)
    {
        final byte[] ret;
        if (aValue == null)
        {
            ret = new byte[0];
        }
        else
        {
            try
            {
                ret = aValue.getBytes("UTF-8");
            }
            catch (final UnsupportedEncodingException e)
            {
                Log.e(TAG, "catch exception.", e);
                throw new RuntimeException(e);
            }
        }

        return ret;
    }

    /**
     * Returns the whole encoding when it fits, or else the longest prefix of whole code points
     * within aMaxLength bytes. For example, "aあ" with a limit of 3 encodes to 4 bytes: 'a' adds 1,
     * 'あ' would bring the total to 4, so the loop stops and 1 byte is kept.
     */
    public static byte[] getBytes(final String aValue, final int aMaxLength)
    {
        byte[] bytes = getBytes(aValue);
        if (bytes.length > aMaxLength)
        {
            int length = 0;
            for (int i = 0; i < aValue.length(); i = aValue.offsetByCodePoints(i, 1))
            {
                // Encodes one code point at a time, so a surrogate pair is measured as a single
                // 4-byte character.
                final int oneTextBytesLength = getBytes(aValue.substring(i, aValue.offsetByCodePoints(i, 1))).length;
                if (length + oneTextBytesLength > aMaxLength)
                {
                    break;
                }
                length += oneTextBytesLength;
            }
            // The summed per-code-point lengths equal a prefix of the full encoding, so copying
            // from bytes gives whole characters.
            final byte[] subBytes = new byte[length];
            System.arraycopy(bytes, 0, subBytes, 0, length);

            bytes = subBytes;
        }
        return bytes;
    }

    /**
     * Decodes as UTF-8. The String constructor replaces malformed sequences rather than throwing.
     */
    public static String toString(final byte[] aValue)
    {
        final String ret;
        try
        {
            ret = new String(aValue, "UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            Log.e(TAG, "catch exception.", e);
            throw new RuntimeException(e);
        }

        return ret;
    }

    /**
     * Returns the tail from aOffset on. An offset equal to the length gives an empty array, and a
     * larger one throws.
     */
    public static byte[] getSubByteArray(final int aOffset, final byte[] aValue)
    {
        if (aOffset > aValue.length)
            throw new IllegalArgumentException("offset=" + aOffset + ", array.length=" + aValue.length);

        final byte[] ret = new byte[aValue.length - aOffset];
        System.arraycopy(aValue, aOffset, ret, 0, ret.length);
        return ret;
    }

    public static String convertToDisplayString(final String aName, final String aDeviceName)
    {
        // A null name gives an empty string. Otherwise the output has exactly one code point per
        // input code point.
        if (aName != null)
        {
            SparseIntArray specialCodePointMap = SPECIAL_CODE_POINT_MIINIMUM_MAP;
            SparseIntArray displayCodePointRangeMap = DISPLAY_CODE_POINT_RANGE_MINIMUM_MAP;
            final DeviceType deviceType = DeviceType.getDeviceType(aDeviceName);
            if (deviceType == DeviceType.GSHOCK)
            {
                specialCodePointMap = SPECIAL_CODE_POINT_GSHOCK_MAP;
                displayCodePointRangeMap = DISPLAY_CODE_POINT_RANGE_GSHOCK_MAP;
            }
            else if (deviceType == DeviceType.GMIX)
            {
                displayCodePointRangeMap = DISPLAY_CODE_POINT_RANGE_GMIX_MAP;
            }

            final int len = aName.length();
            // Sized by code point count, so a surrogate pair fills one slot. Here j counts code
            // points while i steps through chars.
            final int[] converted = new int[aName.codePointCount(0, len)];
            for (int i = 0, j = 0; i < len; ++j)
            {
                final int ch = aName.codePointAt(i);
                // Example with a GSHOCK name: 0xff21 has a mapping and becomes 0x0041. 'é' (0xe9)
                // has none but lies in 0x00a1 to 0x00ff, so it is kept. With an unknown device the
                // same 'é' falls outside 0x0020 to 0x007e and becomes SUBSTITUTE_CHAR.
                int conv = specialCodePointMap.get(ch);
                if (conv == 0)
                {
                    conv = SUBSTITUTE_CHAR;
                    final int size = displayCodePointRangeMap.size();
                    // Scans every range with inclusive bounds, and the first match keeps the code
                    // point unchanged.
                    for (int mapIndex = 0; mapIndex < size; ++mapIndex)
                    {
                        if ((displayCodePointRangeMap.keyAt(mapIndex) <= ch) &&
                            (ch <= displayCodePointRangeMap.valueAt(mapIndex)))
                        {
                            conv = ch;
                            break;
                        }
                    }
                }
                converted[j] = conv;
                i = aName.offsetByCodePoints(i, 1);
            }
            return new String(converted, 0, converted.length);
        }
        else
        {
            return new String();
        }
    }

    public static boolean checkDisplayString(final String aName, final String aDeviceName)
    {
        // A null or empty name gives false. Otherwise the result is true only when the conversion
        // substituted nothing.
        boolean ret = false;
        if (!TextUtils.isEmpty(aName))
        {
            final String converted = BleUtil.convertToDisplayString(aName, aDeviceName);
            ret = true;
            final int len = converted.length();
            for (int i = 0; i < len; i = converted.offsetByCodePoints(i, 1))
            {
                final int c = converted.codePointAt(i);
                if (c == SUBSTITUTE_CHAR)
                {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }
}
