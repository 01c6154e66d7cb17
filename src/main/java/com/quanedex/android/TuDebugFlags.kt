/*
 * Holds a fixed catalog of TU_DEBUG tokens grouped for display, two option lists for the autotune
 * algorithm and ir3 debug settings, and the conversion between a comma-separated TU_DEBUG string
 * and a set of tokens. GROUPS is flattened into ALL, and join walks ALL so that checked tokens
 * come out in catalog order, followed by any raw extra tokens. parse is the inverse step: it turns
 * stored text back into a token set. The two label functions map a stored option value to a short
 * display name.
 */
package com.quanedex.android

/**
 * Каталог TU_DEBUG — переключателей поведения рендера, которые читает драйвер.
 * Переменная TU_DEBUG — это список таких токенов через запятую.
 */
object TuDebugFlags {

    /**
     * name is the literal token written into the variable; en and ru are private and only reach
     * callers through hint, which calls tr on every read rather than caching. ru defaults to en,
     * and as a data class its equality also compares en and ru, not just name.
     */
    data class Flag(val name: String, private val en: String, private val ru: String = en) {
        val hint: String get() = tr(en, ru)
    }
    /**
     * The order of flags here is the order seen by ALL and therefore by join's output.
     */
    data class Group(private val en: String, private val ru: String, val flags: List<Flag>) {
        val title: String get() = tr(en, ru)
    }

    /**
     * Group order and flag order inside each group decide the token order join produces. For
     * example, sysmem in the first group is emitted before noconform in the last.
     */
    val GROUPS: List<Group> = listOf(
        Group("Rendering / compatibility", "Рендер / совместимость", listOf(
            Flag("sysmem", "Force rendering to system memory (no tiled GMEM)", "Принудительный рендер в системную память (без тайлового GMEM)"),
            Flag("gmem", "Force tiled rendering through GMEM", "Принудительный тайловый рендер через GMEM"),
            Flag("nobin", "Disable the binning pass", "Отключить binning-проход"),
            Flag("forcebin", "Force the binning pass", "Принудительный binning-проход"),
            Flag("nobinmerging", "Do not merge bins", "Не объединять бины"),
            Flag("nocb", "Disable concurrent binning", "Отключить concurrent binning"),
            Flag("forcecb", "Force concurrent binning", "Принудительный concurrent binning"),
            Flag("noubwc", "Disable UBWC image compression", "Отключить UBWC-сжатие изображений"),
            Flag("nolrz", "Disable LRZ (early Z test)", "Отключить LRZ (ранний Z-тест)"),
            Flag("nolrzfc", "Disable LRZ fast clear", "Отключить fast-clear для LRZ"),
            Flag("nomultipos", "Disable multi-position output", "Отключить multi-position вывод"),
            Flag("nofdm", "Disable the fragment density map", "Отключить fragment density map"),
            Flag("noconcurrentresolves", "Disable concurrent resolves", "Отключить параллельные resolve"),
            Flag("noconcurrentunresolves", "Disable concurrent unresolves", "Отключить параллельные unresolve"),
            Flag("3d_load", "Load attachments through the 3D path", "Загрузка вложений через 3D-путь"),
            Flag("unaligned_store", "Unaligned store mode", "Режим unaligned store"),
            Flag("rast_order", "Enable rasterization-order access", "Включить rasterization order доступ"),
            Flag("push_consts_per_stage", "Push constants per shader stage", "Push-константы отдельно для каждой стадии"),
            Flag("dynamic", "Force dynamic state", "Принудительно динамическое состояние"),
            Flag("hiprio", "High GPU queue priority", "Высокий приоритет GPU-очереди"),
            Flag("computeroundrobin", "Round-robin for compute", "Round-robin для compute"),
            Flag("gmem_warmup", "GMEM warm-up", "GMEM warmup"),
            Flag("fdm", "Fragment density map (debugging)", "Fragment density map (отладка)"),
            Flag("fdmoffset", "Fragment density map offset (debugging)", "Fragment density map offset (отладка)"),
        )),
        Group("Crash hunting (slow)", "Поиск падений (медленно)", listOf(
            Flag("flushall", "Flush caches after every command", "Сбрасывать кэши после каждой команды"),
            Flag("syncdraw", "Wait for the GPU after every draw", "Ждать GPU после каждого draw"),
            Flag("check_cmd_buffer_status", "Check command buffer status", "Проверять статус командных буферов"),
        )),
        Group("Logs and dumps", "Логи и дампы", listOf(
            Flag("startup", "Driver initialisation log", "Лог инициализации драйвера"),
            Flag("perf", "Performance warnings", "Предупреждения о производительности"),
            Flag("perfc", "Performance counters", "Счётчики производительности"),
            Flag("perfcraw", "Raw performance counters", "Сырые счётчики производительности"),
            Flag("nir", "Dump shader NIR", "Дамп NIR шейдеров"),
            Flag("dumpas", "Dump shader assembly", "Дамп ассемблера шейдеров"),
            Flag("layout", "Image layout log", "Лог раскладки изображений"),
            Flag("bos", "Buffer object log", "Лог буферных объектов"),
            Flag("log_skip_gmem_ops", "Log skipped GMEM operations", "Лог пропущенных GMEM-операций"),
            Flag("rd", "Dump the command stream (RD)", "Дамп командного потока (RD)"),
            Flag("comm", "comm debugging", "Отладка comm"),
        )),
        Group("Old Turnip builds (from Bannerlator)", "Старые сборки Turnip (из Bannerlator)", listOf(
            Flag("noconform", "Expose features that did not pass conformance (old builds)", "Открывать возможности, не прошедшие conformance (старые сборки)"),
            Flag("deck_emu", "Steam Deck emulation (old builds)", "Эмуляция Steam Deck (старые сборки)"),
        )),
    )

    // Стартовый набор TU_DEBUG для старых сборок: noconform = открыть возможности, не прошедшие
    // conformance; sysmem = форс-рендер в системную память (без тайлового GMEM).
    val BANNERLATOR_PRESET: Set<String> = setOf("noconform", "sysmem")

    /**
     * Object properties initialise in declaration order, so this must stay below GROUPS; placed
     * above it, GROUPS would still be null when flatMap runs.
     */
    val ALL: List<Flag> = GROUPS.flatMap { it.flags }

    // --- Алгоритмы автовыбора рендер-пасса (GMEM vs sysmem); пустое имя — значение драйвера ---
    val AUTOTUNE_ALGOS: List<Flag> = listOf(
        Flag("", "Driver default (bandwidth)", "По умолчанию драйвера (bandwidth)"),
        Flag("bandwidth", "Estimate memory traffic from the number of draws and attachments", "Оценка трафика памяти по числу draw и вложений"),
        Flag("profiled", "Time every pass on the GPU in both modes and pick the faster", "Замер времени GPU каждого пасса в обоих режимах, выбор быстрого"),
        Flag("profiled_imm", "Like profiled, but decide right after measuring", "Как profiled, но решение принимается сразу после замера"),
        Flag("prefer_sysmem", "Always sysmem until GMEM is clearly faster", "Всегда sysmem, пока GMEM не окажется явно быстрее"),
        Flag("prefer_gmem", "Always GMEM until sysmem is clearly faster", "Всегда GMEM, пока sysmem не окажется явно быстрее"),
    )

    // --- Опции отладки компилятора шейдеров ir3; пустое имя — обычная компиляция ---
    val IR3_DEBUG_OPTIONS: List<Flag> = listOf(
        Flag("", "Not set (normal compilation)", "Не задано (обычная компиляция)"),
        Flag("nopreamble", "No preamble: uniform loads stay in the shader body (tests the cost of a draw)", "Без preamble: uniform-загрузки остаются в теле шейдера (тест стоимости draw)"),
        Flag("noearlypreamble", "Late preamble only, no early one", "Preamble только поздний, без раннего"),
        Flag("nodescprefetch", "No descriptor prefetch in the preamble", "Без предвыборки дескрипторов в preamble"),
    )

    /**
     * Returns the value itself for any known non-empty name, "default" for the empty entry, and an
     * unknown value unchanged. So "" becomes "default", "profiled" stays "profiled", and "foo"
     * stays "foo". Unlike ir3DebugLabel, the "default" text does not go through tr.
     */
    fun autotuneLabel(value: String): String = AUTOTUNE_ALGOS.firstOrNull { it.name == value }?.let { it.name.ifEmpty { "default" } } ?: value
    /**
     * Same lookup as autotuneLabel, but the empty entry is shown through tr("not set", "не
     * задано"). Any other value, known or not, is returned as is.
     */
    fun ir3DebugLabel(value: String): String = IR3_DEBUG_OPTIONS.firstOrNull { it.name == value }?.let { it.name.ifEmpty { tr("not set", "не задано") } } ?: value

    /** Разбирает значение TU_DEBUG (токены через запятую) в множество токенов. */
    fun parse(value: String): Set<String> =
        value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /** Собирает значение TU_DEBUG: множество отмеченных чекбоксов + сырой текст (для экзотических токенов). */
    fun join(checked: Set<String>, extra: String): String {
        // Iterates ALL rather than checked, so the order follows the catalog rather than set
        // order. A checked name missing from the catalog is dropped here and only survives if it
        // also appears in extra.
        val known = ALL.map { it.name }.filter(checked::contains)
        // parse trims, drops empty pieces and deduplicates extra. The filter then removes tokens
        // already emitted from checked, so a flag is not written twice. A catalog token typed into
        // extra but left unchecked is still kept.
        val extraTokens = parse(extra).filter{ it !in known }
        // Example: checked {"noconform","sysmem"} and extra " perf, sysmem,,foo" give known
        // [sysmem, noconform] and extraTokens [perf, foo], which join to
        // "sysmem,noconform,perf,foo". An empty set with blank extra yields an empty string.
        return (known + extraTokens).joinToString(",")
    }
}
