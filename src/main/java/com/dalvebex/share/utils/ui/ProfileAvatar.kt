/*
 * Maps each avatar choice to a drawable resource, turns a stored number back into an avatar by its
 * position in the enum, and picks a random avatar for a new profile. The random pick reads unlock
 * flags from KeyValueStorage, so locked avatars only come out once their flag is set.
 */
package com.dalvebex.share.utils.ui

import com.dalvebex.share.R
import com.dalvebex.share.db.KeyValueStorage
import kotlin.random.Random

enum class ProfileAvatar {
    NONE,
    ALIEN,
    CAT,
    CLOWN,
    COOL,
    COWBOY,
    DOG,
    EVIL,
    HAPPY,
    HEARTH,
    WINK,
    LAUGH,
    NERD,
    POOP,
    ROBOT,
    SLEEPY,
    GRIMACING,
    MACACO,
    CRAZY,
    BEG,
    ANGRY,
    TINA_1,
    TINA_2,
    TINA_3,
    TINA_4,
    BB_YODA,
    CEREAL;

    /**
     * NONE falls through to the else branch and gets the generic img_profile drawable.
     */
    val avatar: Int
        get() = when (this) {
            ALIEN -> R.drawable.img_avalien
            CAT -> R.drawable.img_avcat
            CLOWN -> R.drawable.img_avclown
            COOL -> R.drawable.img_avcool
            COWBOY -> R.drawable.img_avcowboy
            DOG -> R.drawable.img_avdog
            EVIL -> R.drawable.img_avevil
            HAPPY -> R.drawable.img_avhappy
            HEARTH -> R.drawable.img_avheart
            WINK -> R.drawable.img_avkinky
            LAUGH -> R.drawable.img_avlaugh
            NERD -> R.drawable.img_avnerd
            POOP -> R.drawable.img_avpoop
            ROBOT -> R.drawable.img_avrobot
            SLEEPY -> R.drawable.img_avsleepy
            GRIMACING -> R.drawable.img_avgrimacing
            MACACO -> R.drawable.img_avmonkey
            CRAZY -> R.drawable.img_avzany
            BEG -> R.drawable.img_avpleading
            ANGRY -> R.drawable.img_avrage
            TINA_1 -> R.drawable.img_avtina
            TINA_2 -> R.drawable.img_avtina_2
            TINA_3 -> R.drawable.img_avtina_3
            TINA_4 -> R.drawable.img_avtina_4
            BB_YODA -> R.drawable.img_bbyoda
            CEREAL -> R.drawable.img_cereal
            else -> R.drawable.img_profile
        }

    companion object {
        /**
         * Random.Default.nextInt(1, BASE_SIZE) yields 1 through 19, which are the ordinals ALIEN
         * to BEG, so a fallback draw never lands on NONE or on a locked avatar.
         */
        private const val BASE_SIZE = 20

        /**
         * The number is the enum ordinal, so reordering or inserting entries changes which avatar
         * a stored number maps to. For example, 3 gives CLOWN, while -1 or 27 (with 27 entries)
         * gives NONE.
         */
        fun fromInt(value: Int): ProfileAvatar {
            val values = values()
            if (value > -1 && value < values.size) {
                return values[value]
            }
            return NONE
        }

        fun getRandomAvatar(storage: KeyValueStorage): ProfileAvatar {
            // The lower bound of 1 skips NONE at ordinal 0, and the upper bound is exclusive, so
            // with 27 entries this draws 1 to 26, ALIEN through CEREAL.
            val index = Random.nextInt(1, values().size)
            var avatar = fromInt(index)
            // Locked avatars are replaced by a random base avatar
            when (avatar) {
                // These base avatars are always available and are kept as drawn.
                ALIEN, CAT, CLOWN, COOL, COWBOY, DOG, EVIL, HAPPY, HEARTH, WINK, LAUGH, NERD, POOP, ROBOT, SLEEPY, GRIMACING, MACACO, CRAZY, BEG, ANGRY -> {
                }
                // Each locked avatar is checked against its own flag, read with false as the
                // fallback. If it is not unlocked, the avatar is redrawn once from the base range
                // and returned without a second check.
                TINA_1 -> if (!storage.getBool(KeyValueStorage.StringKey.HasUnlockedTina1, false)) {
                    avatar = fromInt(Random.Default.nextInt(1, BASE_SIZE))
                }
                TINA_2 -> if (!storage.getBool(KeyValueStorage.StringKey.HasUnlockedTina2, false)) {
                    avatar = fromInt(Random.Default.nextInt(1, BASE_SIZE))
                }
                TINA_3 -> if (!storage.getBool(KeyValueStorage.StringKey.HasUnlockedTina3, false)) {
                    avatar = fromInt(Random.Default.nextInt(1, BASE_SIZE))
                }
                TINA_4 -> if (!storage.getBool(KeyValueStorage.StringKey.HasUnlockedTina4, false)) {
                    avatar = fromInt(Random.Default.nextInt(1, BASE_SIZE))
                }
                BB_YODA -> if (!storage.getBool(KeyValueStorage.StringKey.HasUnlockedBBYoda, false)) {
                    avatar = fromInt(Random.Default.nextInt(1, BASE_SIZE))
                }
                // CEREAL is gated by the HasUnlocked100K flag rather than a flag named after it.
                CEREAL -> if (!storage.getBool(KeyValueStorage.StringKey.HasUnlocked100K, false)) {
                    avatar = fromInt(Random.Default.nextInt(1, BASE_SIZE))
                }
                else -> avatar = NONE
            }
            return avatar
        }
    }
}
