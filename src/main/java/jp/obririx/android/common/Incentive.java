/*
 * Builds a bit mask of the partner apps whose content provider reports at least 10 completed
 * missions. getEnableSendFlag asks enableIncentiveFlag about each AppType and, for each one that
 * passes, sets the bit at that type's value. Any query failure counts as locked.
 */
package jp.obririx.android.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * @brief 他アプリのContentProviderからインセンティブの解錠状態を取得する。
 */
public class Incentive {

    private static String TAG = "Incentive";

    private enum AppType {
        APP_TYPE_FLICK (0, "jp.obririx.UEFAFLICK.IncentiveProvider", "incentive_to_pcm");

        private int value;
        private String authority;
        private String tableName;

        AppType(int v, String authority, String tableName) {
        	value = v;
            this.authority = authority;
            this.tableName = tableName;
        }

        public int getValue() {
            return value;
        }

        public String getUriString() {
            return "content://" + authority + "/" + tableName;
        }
    }

    /**
     * @brief 解錠済みアプリ種別のビットフラグを取得する
     * @param context : コンテキスト
     * @return アプリ種別ごとのビットフラグ
     */
    public int getEnableSendFlag(Context context) {
        int enableSendFlag = 0;

        if (enableIncentiveFlag(context, AppType.APP_TYPE_FLICK)) {
            enableSendFlag |= (1 << AppType.APP_TYPE_FLICK.getValue());
        }

        return enableSendFlag;
    }

    /**
     * @brief ContentProviderからインセンティブの解錠状態を取得する
     * @param context : コンテキスト
     * @param type    : アプリ種別
     * @return インセンティブの解錠状態, 解錠: true, 未解錠: false
     */
    private boolean enableIncentiveFlag(Context context, AppType type) {

        boolean enable = false;
        Cursor cursor = null;

        try {
            // A null projection returns all columns, and only the first row is checked.
            cursor = context.getContentResolver().query(Uri.parse(type.getUriString()), null, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                // getColumnIndex returns -1 when the column is missing, and getInt then throws;
                // the catch turns this into false.
                int index = cursor.getColumnIndex("completed_mission");
                int missions = cursor.getInt(index);
                if (missions >= 10) {
                    enable = true;
                }
            }
        } catch (Exception e) {
            // 取得できない場合は未解錠として扱う
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return enable;
    }
}
