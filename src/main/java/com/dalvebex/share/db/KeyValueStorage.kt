/*
 * Defines a typed key-value store whose keys come only from the StringKey enum, plus a
 * SharedPreferences implementation of it. Most reads and writes use the app's default preferences.
 * The overloads that take a file name open a separate private preferences file of that name
 * instead. Writes go through apply, which updates in-memory values at once and saves to disk in
 * the background.
 */
package com.dalvebex.share.db

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

interface KeyValueStorage {
    fun getString(key: StringKey, defaultValue: String): String
    fun getString(file: String, key: StringKey, defaultValue: String): String
    fun putString(key: StringKey, value: String)
    fun putString(file: String, key: StringKey, value: String)

    fun getStringSet(key: StringKey): Set<String>?
    fun putStringSet(key: StringKey, value: Set<String>)
    fun getLong(key: StringKey, defaultValue: Long): Long
    fun putLong(key: StringKey, value: Long)
    fun getInt(key: StringKey, defaultValue: Int): Int
    fun putInt(key: StringKey, value: Int)

    fun getBool(key: StringKey, defaultValue: Boolean): Boolean
    fun putBool(key: StringKey, value: Boolean)

    fun remove(keyList: List<StringKey>)

    fun clearAll()

    /**
     * Each constant carries the literal string used as the preference name. Renaming a constant is
     * harmless, but changing its string leaves values saved under the old name unreachable.
     */
    enum class StringKey(val stringKey: String) {
        ActiveAccount("ActiveAccount"),
        AppUUID("AppUUID"),
        ResumeEventTimer("ResumeEventTimer"),
        SentFilesCount("SentFilesCount"),
        HasUnlockedTina1("HasUnlockedTina1"),
        HasUnlockedTina2("HasUnlockedTina2"),
        HasUnlockedTina3("HasUnlockedTina3"),
        HasUnlockedTina4("HasUnlockedTina4"),
        ChangedAvatarCount("ChangedAvatarCount"),
        TinaFilesCount("TinaFilesCount"),
        ReceivedFilesCount("ReceivedFilesCount"),
        WhatsNew_1_2_0("WhatsNew_1_2_0"),

        HasShownSurvey("HasShownSurvey"),
        HasUnlockedBBYoda("HasUnlockedBBYoda"),
        HasUnlocked100K("HasUnlocked100K")
    }

    class SharedPrefs(private val ctx: Context): KeyValueStorage {

        /**
         * Obtained once per instance. Every operation except the named-file overloads reads or
         * writes this default file.
         */
        private val prefs: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(ctx.applicationContext)

        /**
         * Collects whatever the lambda puts on one editor into a single apply, so remove can drop
         * many keys in one write.
         */
        private fun withApply(edit: (SharedPreferences.Editor) -> Unit) {
            val editor = prefs.edit()
            edit(editor)
            editor.apply()
        }

        /**
         * The non-null assertion relies on a missing key returning the non-null default.
         */
        override fun getString(key: StringKey, defaultValue: String) =
            prefs.getString(key.stringKey, defaultValue)!!

        override fun getString(file: String, key: StringKey, defaultValue: String): String {
            return ctx.getSharedPreferences(file, Context.MODE_PRIVATE)
                .getString(key.stringKey, defaultValue)!!
        }

        override fun putString(key: StringKey, value: String) {
            withApply { it.putString(key.stringKey, value) }
        }

        /**
         * Builds its own editor rather than using withApply, because withApply only targets the
         * default file.
         */
        override fun putString(file: String, key: StringKey, value: String) {
            ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(key.stringKey, value)
                .apply()
        }

        /**
         * Null means the key has never been set, which keeps absence distinct from a stored empty
         * set.
         */
        override fun getStringSet(key: StringKey): Set<String>? {
            return prefs.getStringSet(key.stringKey, null)
        }

        override fun putStringSet(key: StringKey, value: Set<String>) {
            withApply {
                it.putStringSet(key.stringKey, value)
            }
        }

        override fun getLong(key: StringKey, defaultValue: Long) =
            prefs.getLong(key.stringKey, defaultValue)

        override fun putLong(key: StringKey, value: Long) {
            withApply { it.putLong(key.stringKey, value) }
        }

        override fun getInt(key: StringKey, defaultValue: Int) =
            prefs.getInt(key.stringKey, defaultValue)

        override fun putInt(key: StringKey, value: Int) {
            withApply { it.putInt(key.stringKey, value) }
        }

        override fun getBool(key: StringKey, defaultValue: Boolean) =
            prefs.getBoolean(key.stringKey, defaultValue)

        override fun putBool(key: StringKey, value: Boolean) {
            withApply { it.putBoolean(key.stringKey, value) }
        }

        /**
         * An empty list still applies an empty edit, and keys that are not present are ignored.
         */
        override fun remove(keyList: List<StringKey>) {
            withApply { editor ->
                keyList.forEach { key ->
                    editor.remove(key.stringKey)
                }
            }
        }

        /**
         * Clears only the default preferences; values written through the named-file overloads are
         * kept.
         */
        override fun clearAll() {
            withApply { it.clear() }
        }

    }
}
