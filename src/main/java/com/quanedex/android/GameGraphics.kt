/*
 * Defines graphics presets as lists of overrides for native game variables and applies them
 * through QuaneDexJni. The `groups` list is built once in `init`. The small helpers turn variable
 * names into `Op` lists. `apply` resets every variable a group ever touches unless the chosen
 * level sets it, then writes the level's values. `applyPopulation` handles the crowd variables in
 * the same reset-or-set style. `applyAll` replays the saved choices from LiveSettings. Each entry
 * point first checks `nativeGameVarsReady` and returns early if the variables are not ready.
 */
package com.quanedex.android

/**
 * Game-side graphics variables: the in-engine shadow / fog / lighting / detail
 * knobs, grouped into settings with a few levels each.
 *
 * The last level of every group is the one that touches nothing, i.e. what the
 * game set itself.
 *
 * A level is a list of overrides. Applying it resets every other variable the
 * group touches, so switching levels back and forth leaves nothing behind.
 */
object GameGraphics {
    // Variable type codes passed to the native setter.
    const val BOOL = 1
    /**
     * These codes are what ends up in `Op.type`: BOOL for the helpers that switch features and for
     * the mip-bias enable, FLOAT for scaled values and the bias value.
     */
    const val FLOAT = 3
    /**
     * Every `off` and `on` override targets this variable group, so a toggle is identified by its
     * name alone within this file.
     */
    private const val FEATURE_TOGGLES = "Developer/FeatureToggles"
    private const val SHADOWS = "Rendering/Shadows"

    /**
     * `group` plus `name` identify one native variable, and the "group/name" string is the key
     * used to de-duplicate and match ops. `mode` is 1 only in `scale` and the population
     * fractions, and 0 for absolute values. `value` carries 0f/1f for booleans.
     */
    class Op(val group: String, val name: String, val type: Int, val mode: Int, val value: Float)

    class Level(
        val key: String,
        private val ru: String,
        private val hintEn: String,
        private val hintRu: String,
        val ops: List<Op>,
    ) {
        /**
         * `key` is both the stored identifier and the first text handed to `tr`, so renaming a key
         * also changes what older saved values must match.
         */
        val label: String get() = tr(key, ru)
        val hint: String get() = tr(hintEn, hintRu)
        /**
         * Accepts either the key or the Russian label, so a saved value in either form resolves to
         * this level.
         */
        fun matches(saved: String): Boolean = saved == key || saved == ru
    }

    class Group(val id: String, private val titleEn: String, private val titleRu: String, val levels: List<Level>) {
        val title: String get() = tr(titleEn, titleRu)
        /**
         * The index of the last level. `apply` clamps requested indices into 0..ultra, and
         * `applyAll` skips any group already at this index. For example, the "post" group has two
         * levels, so its ultra is 1.
         */
        val ultra: Int get() = levels.lastIndex
        // All vars this group ever touches: apply resets those the chosen level does not set.
        val vars: List<Op> by lazy { levels.flatMap { it.ops }.distinctBy { "${it.group}/${it.name}" } }
    }

    /**
     * One shared instance with no ops. Choosing it makes `apply` reset every variable in the
     * group, because nothing in the group's var set gets overridden.
     */
    private val ULTRA = Level("ULTRA", "УЛЬТРА", "as the game set it", "как задала игра", emptyList())

    val groups: List<Group>

    init {
        // Within each group, levels run from cheapest to the game's own state, and a level's list
        // index is the number passed to `apply`. For example, shadows HIGH (index 3) sets only
        // ContactShadows off. `apply` resets the other toggles, the cascade ranges and the
        // mesh-size limits that the lower levels touch. mipbias "0" still enables the custom bias
        // at 0, whereas GAME resets both bias variables.
        groups = listOf(
            Group(
                "shadows", "Shadows", "Тени",
                listOf(
                    Level("OFF", "ВЫКЛ", "no shadows: sun, lamps, distant, contact",
                        "без теней: солнце, лампы, дальние, контактные",
                        off("CascadeShadows", "LocalShadows", "DistantShadows", "ContactShadows"),
                    ),
                    Level("LOW", "НИЗКО",
                        "sun only: cascades half as far, small objects cast none, no filtering",
                        "только солнце: каскады вдвое ближе, мелкие объекты тени не дают, без фильтра",
                        off("LocalShadows", "DistantShadows", "ContactShadows") +
                            on("MacUseUnfilteredShadows") +
                            scale(SHADOWS, 0.5f, "CascadeRange0", "CascadeRange1", "CascadeRange2", "CascadeRange3",
                                "CascadeRangeAtNight0", "CascadeRangeAtNight1", "CascadeRangeAtNight2", "CascadeRangeAtNight3") +
                            scale(SHADOWS, 3f, "CascadesHeuristicMinMeshSizeInCascade0", "CascadesHeuristicMinMeshSizeInCascade1",
                                "CascadesHeuristicMinMeshSizeInCascade2", "CascadesHeuristicMinMeshSizeInCascade3"),
                    ),
                    Level("MEDIUM", "СРЕДНЕ",
                        "sun and lamps: cascades at 3/4 range, no distant or contact shadows",
                        "солнце и лампы: каскады на 3/4 дальности, без дальних и контактных",
                        off("DistantShadows", "ContactShadows") +
                            scale(SHADOWS, 0.75f, "CascadeRange0", "CascadeRange1", "CascadeRange2", "CascadeRange3",
                                "CascadeRangeAtNight0", "CascadeRangeAtNight1", "CascadeRangeAtNight2", "CascadeRangeAtNight3") +
                            scale(SHADOWS, 2f, "CascadesHeuristicMinMeshSizeInCascade0", "CascadesHeuristicMinMeshSizeInCascade1",
                                "CascadesHeuristicMinMeshSizeInCascade2", "CascadesHeuristicMinMeshSizeInCascade3"),
                    ),
                    Level("HIGH", "ВЫСОКО", "everything but contact shadows",
                        "всё, кроме контактных теней", off("ContactShadows")),
                    ULTRA,
                ),
            ),
            Group(
                "aa", "Anti-aliasing", "Сглаживание",
                listOf(
                    Level("OFF", "ВЫКЛ", "no TAA and no sharpening: fastest, but with jaggies and shimmering fine detail",
                        "без TAA и резкости: быстрее всего, но с лесенками и мерцанием мелких деталей",
                        off("Antialiasing", "ConstrastAdaptiveSharpening")),
                    Level("TAA NO CAS", "TAA БЕЗ CAS",
                        "TAA without the game's sharpening pass: about −0.3 ms of GPU time per frame at 720p; sharpening is left to the upscaler",
                        "TAA без прохода резкости игры: около −0,3 мс GPU на кадр при 720p; резкость остаётся за апскейлером",
                        off("ConstrastAdaptiveSharpening")),
                    Level("TAA", "TAA",
                        "the game's temporal anti-aliasing and its sharpening (its variables offer no other mode)",
                        "временное сглаживание игры и её резкость (другого режима среди её переменных нет)",
                        emptyList()),
                ),
            ),
            Group(
                "fog", "Fog and clouds", "Туман и облака",
                listOf(
                    Level("OFF", "ВЫКЛ", "no fog or clouds at all: about −6.7 ms of GPU time per frame",
                        "без тумана и облаков вообще: около −6,7 мс GPU на кадр",
                        off("VolumetricFog", "DistantVolFog", "VolumetricClouds", "DistantFog")),
                    Level("LOW", "НИЗКО", "only the simple distant fog (it costs nothing): about −6.5 ms",
                        "только простой дальний туман (он бесплатный): около −6,5 мс",
                        off("VolumetricFog", "DistantVolFog", "VolumetricClouds")),
                    Level("MEDIUM", "СРЕДНЕ", "no volumetric fog, clouds stay: about −4.3 ms",
                        "без объёмного тумана, облака остаются: около −4,3 мс",
                        off("VolumetricFog")),
                    ULTRA,
                ),
            ),
            Group(
                "lighting", "Lighting", "Освещение",
                listOf(
                    Level("OFF", "ВЫКЛ", "no ambient occlusion and no bounced light, a flat image: about −4.7 ms",
                        "без затенения в углах и без отражённого света, картинка плоская: около −4,7 мс",
                        off("SSAO", "DistantGI", "GlobalIllumination")),
                    Level("LOW", "НИЗКО", "no ambient occlusion (SSAO) and no distant bounced light: about −3.2 ms",
                        "без затенения в углах (SSAO) и дальнего отражённого света: около −3,2 мс",
                        off("SSAO", "DistantGI")),
                    Level("MEDIUM", "СРЕДНЕ", "no ambient occlusion (SSAO): about −2.7 ms",
                        "без затенения в углах (SSAO): около −2,7 мс", off("SSAO")),
                    ULTRA,
                ),
            ),
            Group(
                "post", "Post-processing", "Постобработка",
                listOf(
                    Level("OFF", "ВЫКЛ", "no bloom, blur, flares, grain or distortion: about −1.2 ms",
                        "без свечения, размытия, бликов, зерна и искажений: около −1,2 мс",
                        off("Bloom", "DepthOfField", "MotionBlur", "ChromaticAberration", "FilmGrain", "Vignette",
                            "ImageBasedFlares", "Distortion", "ScreenSpaceHeatHaze", "ScreenSpaceRain")),
                    ULTRA,
                ),
            ),
            Group(
                "reflections", "Reflections", "Отражения",
                listOf(
                    Level("OFF", "ВЫКЛ", "no screen-space reflections: about −1 ms (can be more on wet streets)",
                        "без экранных отражений: около −1 мс (на мокрых улицах может быть больше)",
                        off("ScreenSpaceReflection", "ScreenSpacePlanarReflection")),
                    ULTRA,
                ),
            ),
            Group(
                "mipbias", "Texture sharpness", "Резкость текстур",
                listOf(
                    Level("+1", "+1", "textures one mip level coarser than the screen needs: " +
                        "least memory traffic, visibly softer up close",
                        "текстуры на уровень грубее, чем нужно экрану: меньше всего чтений памяти, " +
                            "вблизи заметно мягче", mipBias(1f)),
                    Level("+0.5", "+0,5", "half a mip level coarser: a little softer",
                        "на полуровня грубее: чуть мягче", mipBias(0.5f)),
                    Level("0", "0", "mips that fit the screen: without the extra sharpening the game adds " +
                        "with its upscaler (up to 2-3 levels finer); no change without an upscaler",
                        "мипы по экрану: без лишней резкости, которую игра добавляет с апскейлером " +
                            "(до 2–3 уровней мельче); без апскейлера ничего не меняет", mipBias(0f)),
                    Level("GAME", "ИГРА", "as the game set it", "как задала игра", emptyList()),
                ),
            ),
            Group(
                "world", "World detail", "Детали мира",
                listOf(
                    Level("OFF", "ВЫКЛ", "no hair, decals or weather: about −0.9 ms in an empty scene",
                        "без волос, декалей и погоды: около −0,9 мс в пустой сцене",
                        off("Hair", "DynamicDecals", "RainMap", "Weather", "RuntimeTangentUpdate")),
                    ULTRA,
                ),
            ),
        )
    }

    /**
     * Each name becomes a boolean override with value 0f and mode 0.
     */
    private fun off(vararg names: String) = names.map { Op(FEATURE_TOGGLES, it, BOOL, 0, 0f) }
    /**
     * Same as `off` but with value 1f, used to force a toggle on rather than reset it.
     */
    private fun on(vararg names: String) = names.map { Op(FEATURE_TOGGLES, it, BOOL, 0, 1f) }
    /**
     * Produces FLOAT ops with mode 1 carrying a factor. For example, shadows LOW passes 0.5f for
     * each cascade range and 3f for each minimum mesh size.
     */
    private fun scale(group: String, factor: Float, vararg names: String) =
        names.map { Op(group, it, FLOAT, 1, factor) }
    // Enables the custom mip bias and sets its value.
    private fun mipBias(bias: Float): List<Op> = listOf(
        Op("Editor/MipBias", "EnableCustomMipBias", BOOL, 0, 1f),
        Op("Editor/MipBias", "ForceCustomMipBias", FLOAT, 0, bias),
    )

    /**
     * Returns the first group with this id, or null when none matches.
     */
    fun group(id: String): Group? = groups.firstOrNull { it.id == id }

    /** Apply one level: reset the group's full var set, then overlay the level's ops. */
    fun apply(group: Group, level: Int): Int {
        // -1 signals "not ready" and stays distinct from a result of 0, which means every set
        // succeeded.
        if (!QuaneDexJni.nativeGameVarsReady()) return -1
        // Out-of-range indices are clamped rather than rejected. For example, -1 picks level 0 and
        // 99 picks the last level.
        val lv = group.levels[level.coerceIn(0, group.ultra)]
        // The key format is the same one `vars` uses for `distinctBy`, so lookups line up. If a
        // level listed the same variable twice, the later op would win.
        val map = lv.ops.associateBy { "${it.group}/${it.name}" }
        var missing = 0
        // The loop runs over `vars` rather than `lv.ops`. Since `vars` is built from all levels'
        // ops, every op of the chosen level is still reached, and every other variable is reset.
        for (v in group.vars) {
            val op = map["${v.group}/${v.name}"]
            if (op == null) {
                // Resets go uncounted. Only failed sets add to the returned number.
                QuaneDexJni.nativeGameVarReset(v.group, v.name)
                continue
            }
            // A false return from the native setter counts as missing. The total is what `apply`
            // returns.
            if (!QuaneDexJni.nativeGameVarSet(op.group, op.name, op.type, op.mode, op.value)) missing++
        }
        return missing
    }

    /**
     * Crowd density 0..100%: pedestrians and vehicles off at 0%, parked-car
     * probability and spawn limit scaled below 100%, and everything back to game
     * values at 100%. False if the game variables are not ready yet.
     */
    fun applyPopulation(percent: Int): Boolean {
        if (!QuaneDexJni.nativeGameVarsReady()) return false
        // Out-of-range input is clamped, so -5 acts as 0 and 150 acts as 100.
        val p = percent.coerceIn(0, 100)
        // Pedestrians and vehicles are forced off only at exactly 0. Any other value restores the
        // game's own setting through `togglePopulation`.
        togglePopulation("EnablePedestrians", p == 0)
        togglePopulation("EnableVehicles", p == 0)
        for (name in listOf("BaseParkedCarProbability", "SpawnLimit")) {
            // At 100 the variables are reset instead of set to 1.0, so the game's own values come
            // back.
            if (p == 100) {
                QuaneDexJni.nativeGameVarReset("Crowd", name)
            } else {
                // The value is a mode-1 fraction. For example, 40% sends 0.4f, and 0% sends 0f
                // alongside the disabled pedestrians and vehicles.
                QuaneDexJni.nativeGameVarSet("Crowd", name, FLOAT, 1, p / 100f)
            }
        }
        return true
    }

    /**
     * "Not off" means reset, never a forced true, so a feature the game had disabled stays
     * disabled.
     */
    private fun togglePopulation(name: String, off: Boolean) {
        if (off) QuaneDexJni.nativeGameVarSet("Crowd", name, BOOL, 0, 0f)
        else QuaneDexJni.nativeGameVarReset("Crowd", name)
    }

    /**
     * Re-apply every setting not at its last level, and the population if it is
     * not 100%, from the saved config. False if the game variables are not ready yet.
     */
    fun applyAll(live: LiveSettings): Boolean {
        // Checks readiness once here. `apply` and `applyPopulation` also check it again on each
        // call.
        if (!QuaneDexJni.nativeGameVarsReady()) return false
        for (g in groups) {
            // `gfxLevel` supplies the saved index for the group, and `apply` clamps it.
            val level = live.gfxLevel(g)
            // Groups at their last level are skipped entirely, not reset, so they keep whatever
            // the game currently holds. The count of failed sets from `apply` is ignored here.
            if (level != g.ultra) apply(g, level)
        }
        // A saved population of 100 is skipped for the same reason, leaving the crowd variables as
        // the game has them.
        if (live.population != 100) applyPopulation(live.population)
        return true
    }
}
