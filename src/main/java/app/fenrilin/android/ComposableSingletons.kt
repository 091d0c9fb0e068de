/*
 * Holds one shared composable lambda per field, so the UI can pass the same instance on every
 * recomposition instead of building a new one. Each field wraps a block object in a
 * ComposableLambda through composableLambdaInstance. It then exposes the lambda under the function
 * type its slot expects: Function2 of Composer and Int for plain content, or Function3 with a
 * RowScope or LazyItemScope receiver first for row and lazy-list item content. All fields are
 * created together when the object is first touched. None is reassigned afterwards, so callers may
 * read them in any order.
 */
package app.fenrilin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambdas for the UI, each registered once with its own key.
 */
object `ComposableSingletons$UiKt` {
    /**
     * composableLambdaInstance takes a group key, a tracking flag and the block. When the returned
     * wrapper is invoked, it opens a restart group under that key and calls the block with the
     * same Composer, so the block's content can recompose on its own. The cast checks only the
     * interface at run time, because generic arguments are erased. The wrapper also implements
     * several function arities, so a field typed with the wrong arity for its block fails when it
     * is called, not here.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1080555125, false, `ComposableSingletons$UiKt$1`) as Function2<Composer, Int, Unit>
    /**
     * Field numbers and block suffixes are separate sequences: this field wraps block 39, not
     * block 2, so find a field's body by the suffix on its right-hand side. Fields two to nine
     * step their suffixes by eleven, from 39 up to 116.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-877815153, false, `ComposableSingletons$UiKt$39`) as Function2<Composer, Int, Unit>
    /**
     * Once created, this instance is kept by the object and never replaced. A composable that
     * takes it as a parameter therefore receives an identical value each time it recomposes, which
     * lets Compose treat that argument as unchanged and skip work that depends only on it.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(384324674, false, `ComposableSingletons$UiKt$50`) as Function2<Composer, Int, Unit>
    /**
     * Passing false for tracking means the wrapper does not record the recompose scopes that
     * invoke it, so those scopes are never invalidated through the wrapper. That suits a field
     * assigned once whose block never changes.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1943909446, false, `ComposableSingletons$UiKt$61`) as Function2<Composer, Int, Unit>
    /**
     * In both the Function2 and Function3 forms, the Int after the Composer carries the change
     * flags Compose passes with every composable call. The wrapper forwards these flags to the
     * block, together with bits saying whether the wrapper itself changed.
     */
    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(711639346, false, `ComposableSingletons$UiKt$72`) as Function2<Composer, Int, Unit>
    /**
     * Each block is referenced by name as a single object rather than built at a call site, so it
     * holds no values from the composable that uses it. Anything it shows must come from its
     * parameters or from what it reads during composition.
     */
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-313439223, false, `ComposableSingletons$UiKt$83`) as Function2<Composer, Int, Unit>
    /**
     * The fields are set during class initialization, which runs once and is serialized by the
     * runtime, so two threads touching the object first never see a half-built field. If any
     * initializer throws, the object fails to load and every later access throws as well.
     */
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-1911329767, false, `ComposableSingletons$UiKt$94`) as Function2<Composer, Int, Unit>
    /**
     * The keys are plain literals, and nothing in this object compares them. When adding a field,
     * give it a key of its own and choose the function type that matches the block's parameters.
     */
    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-22918960, false, `ComposableSingletons$UiKt$105`) as Function2<Composer, Int, Unit>
    /**
     * This is the first field with a RowScope receiver. The caller invokes it with the RowScope of
     * the row layout hosting the slot, then the Composer and flags, so the block can use row-only
     * modifiers such as weight and vertical align on its children.
     */
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1245791280, false, `ComposableSingletons$UiKt$116`) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_10 wraps block 2, and the next two fields wrap 13 and 24 before the sequence jumps to
     * 32 at lambda_13.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(550709137, false, `ComposableSingletons$UiKt$2`) as Function2<Composer, Int, Unit>
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(2127019463, false, `ComposableSingletons$UiKt$13`) as Function2<Composer, Int, Unit>
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(262802632, false, `ComposableSingletons$UiKt$24`) as Function2<Composer, Int, Unit>
    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1219512480, false, `ComposableSingletons$UiKt$32`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-185679198, false, `ComposableSingletons$UiKt$33`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-918757337, false, `ComposableSingletons$UiKt$34`) as Function2<Composer, Int, Unit>
    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(-1621353176, false, `ComposableSingletons$UiKt$35`) as Function2<Composer, Int, Unit>
    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1016536429, false, `ComposableSingletons$UiKt$36`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1416905289, false, `ComposableSingletons$UiKt$37`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1506705892, false, `ComposableSingletons$UiKt$38`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-394900721, false, `ComposableSingletons$UiKt$40`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1494895560, false, `ComposableSingletons$UiKt$41`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-652101609, false, `ComposableSingletons$UiKt$42`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-652852612, false, `ComposableSingletons$UiKt$43`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(-1289262221, false, `ComposableSingletons$UiKt$44`) as Function2<Composer, Int, Unit>
    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-946473002, false, `ComposableSingletons$UiKt$45`) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the first field typed for lazy lists. The list passes its LazyItemScope when it
     * composes the item, which happens only when the item is needed for display, and this one
     * shared wrapper serves every such composition. The receiver gives the block item-level
     * modifiers such as fillParentMaxWidth.
     */
    internal val lambda_26: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-904483253, false, `ComposableSingletons$UiKt$46`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_27: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-929678481, false, `ComposableSingletons$UiKt$47`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_28: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-333737178, false, `ComposableSingletons$UiKt$48`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_29: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(516742675, false, `ComposableSingletons$UiKt$49`) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * The suffix run skips 50 here because lambda_3 already holds that block; the same holds for
     * each later gap in this stretch.
     */
    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1781096602, false, `ComposableSingletons$UiKt$51`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(554723309, false, `ComposableSingletons$UiKt$52`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-852196785, false, `ComposableSingletons$UiKt$53`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(-421003189, false, `ComposableSingletons$UiKt$54`) as Function2<Composer, Int, Unit>
    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(805242602, false, `ComposableSingletons$UiKt$55`) as Function2<Composer, Int, Unit>
    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(-987802792, false, `ComposableSingletons$UiKt$56`) as Function2<Composer, Int, Unit>
    internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(-1904706379, false, `ComposableSingletons$UiKt$57`) as Function2<Composer, Int, Unit>
    internal val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(-442981022, false, `ComposableSingletons$UiKt$58`) as Function2<Composer, Int, Unit>
    internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(-1668015708, false, `ComposableSingletons$UiKt$59`) as Function2<Composer, Int, Unit>
    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-762314169, false, `ComposableSingletons$UiKt$60`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(134337278, false, `ComposableSingletons$UiKt$62`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-104843898, false, `ComposableSingletons$UiKt$63`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1329726255, false, `ComposableSingletons$UiKt$64`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1190402060, false, `ComposableSingletons$UiKt$65`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(1914907130, false, `ComposableSingletons$UiKt$66`) as Function2<Composer, Int, Unit>
    /**
     * lambda_45 to lambda_47 are three LazyItemScope entries in a row. They are separate instances
     * with separate keys, so each one starts its own group even when all three fill items of the
     * same list.
     */
    internal val lambda_45: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(656721706, false, `ComposableSingletons$UiKt$67`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_46: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1872201249, false, `ComposableSingletons$UiKt$68`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_47: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-612114107, false, `ComposableSingletons$UiKt$69`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-658184025, false, `ComposableSingletons$UiKt$70`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(362161699, false, `ComposableSingletons$UiKt$71`) as Function2<Composer, Int, Unit>
    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(1085452132, false, `ComposableSingletons$UiKt$73`) as Function2<Composer, Int, Unit>
    internal val lambda_51: Function2<Composer, Int, Unit> = composableLambdaInstance(1808742565, false, `ComposableSingletons$UiKt$74`) as Function2<Composer, Int, Unit>
    internal val lambda_52: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-62005150, false, `ComposableSingletons$UiKt$75`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1779134211, false, `ComposableSingletons$UiKt$76`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_54: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(364549348, false, `ComposableSingletons$UiKt$77`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(1592841562, false, `ComposableSingletons$UiKt$78`) as Function2<Composer, Int, Unit>
    internal val lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(609729245, false, `ComposableSingletons$UiKt$79`) as Function2<Composer, Int, Unit>
    internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(1708383363, false, `ComposableSingletons$UiKt$80`) as Function2<Composer, Int, Unit>
    internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(-244303418, false, `ComposableSingletons$UiKt$81`) as Function2<Composer, Int, Unit>
    internal val lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(1968112519, false, `ComposableSingletons$UiKt$82`) as Function2<Composer, Int, Unit>
    internal val lambda_60: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1569657051, false, `ComposableSingletons$UiKt$84`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(464408930, false, `ComposableSingletons$UiKt$85`) as Function2<Composer, Int, Unit>
    internal val lambda_62: Function2<Composer, Int, Unit> = composableLambdaInstance(-1387125596, false, `ComposableSingletons$UiKt$86`) as Function2<Composer, Int, Unit>
    internal val lambda_63: Function2<Composer, Int, Unit> = composableLambdaInstance(1294323163, false, `ComposableSingletons$UiKt$87`) as Function2<Composer, Int, Unit>
    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1781462045, false, `ComposableSingletons$UiKt$88`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_65: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1143102553, false, `ComposableSingletons$UiKt$89`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_66: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1217658344, false, `ComposableSingletons$UiKt$90`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(-1733474937, false, `ComposableSingletons$UiKt$91`) as Function2<Composer, Int, Unit>
    internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(608805578, false, `ComposableSingletons$UiKt$92`) as Function2<Composer, Int, Unit>
    internal val lambda_69: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(357490621, false, `ComposableSingletons$UiKt$93`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(1132704914, false, `ComposableSingletons$UiKt$95`) as Function2<Composer, Int, Unit>
    internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(1254573397, false, `ComposableSingletons$UiKt$96`) as Function2<Composer, Int, Unit>
    internal val lambda_72: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1203847139, false, `ComposableSingletons$UiKt$97`) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * Fields are internal, so any file in the same module may read them. Before removing or
     * retyping one, search the module for its name: a changed function type breaks the callers'
     * builds, while a changed key goes unnoticed there.
     */
    internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-234751480, false, `ComposableSingletons$UiKt$98`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(335520326, false, `ComposableSingletons$UiKt$99`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(1941825857, false, `ComposableSingletons$UiKt$100`) as Function2<Composer, Int, Unit>
    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-644985985, false, `ComposableSingletons$UiKt$101`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1925372989, false, `ComposableSingletons$UiKt$102`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_78: Function2<Composer, Int, Unit> = composableLambdaInstance(1834340855, false, `ComposableSingletons$UiKt$103`) as Function2<Composer, Int, Unit>
    internal val lambda_79: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1526033362, false, `ComposableSingletons$UiKt$104`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1005691415, false, `ComposableSingletons$UiKt$106`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(828351920, false, `ComposableSingletons$UiKt$107`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-740767185, false, `ComposableSingletons$UiKt$108`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_83: Function2<Composer, Int, Unit> = composableLambdaInstance(-2058342666, false, `ComposableSingletons$UiKt$109`) as Function2<Composer, Int, Unit>
    internal val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(1053607095, false, `ComposableSingletons$UiKt$110`) as Function2<Composer, Int, Unit>
    internal val lambda_85: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1216709270, false, `ComposableSingletons$UiKt$111`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_86: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1098267796, false, `ComposableSingletons$UiKt$112`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(-551756047, false, `ComposableSingletons$UiKt$113`) as Function2<Composer, Int, Unit>
    internal val lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(-1342367614, false, `ComposableSingletons$UiKt$114`) as Function2<Composer, Int, Unit>
    internal val lambda_89: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(185527816, false, `ComposableSingletons$UiKt$115`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_90: Function2<Composer, Int, Unit> = composableLambdaInstance(-681431016, false, `ComposableSingletons$UiKt$117`) as Function2<Composer, Int, Unit>
    internal val lambda_91: Function2<Composer, Int, Unit> = composableLambdaInstance(1465135449, false, `ComposableSingletons$UiKt$118`) as Function2<Composer, Int, Unit>
    internal val lambda_92: Function2<Composer, Int, Unit> = composableLambdaInstance(1822041335, false, `ComposableSingletons$UiKt$119`) as Function2<Composer, Int, Unit>
    internal val lambda_93: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-123599600, false, `ComposableSingletons$UiKt$120`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_94: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1658283443, false, `ComposableSingletons$UiKt$121`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(345205661, false, `ComposableSingletons$UiKt$122`) as Function2<Composer, Int, Unit>
    internal val lambda_96: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-924230617, false, `ComposableSingletons$UiKt$123`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_97: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1104630003, false, `ComposableSingletons$UiKt$124`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_98: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1536535883, false, `ComposableSingletons$UiKt$125`) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * This field holds the highest suffix, 126. Blocks 1 through 126 each appear in exactly one
     * field of this object.
     */
    internal val lambda_99: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1564860824, false, `ComposableSingletons$UiKt$126`) as Function3<RowScope, Composer, Int, Unit>
    /**
     * From lambda_100 on, suffixes restart at 3 and rise by one to 31, skipping only 13 and 24,
     * which lambda_11 and lambda_12 already hold.
     */
    internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(1848783928, false, `ComposableSingletons$UiKt$3`) as Function2<Composer, Int, Unit>
    internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(1613510390, false, `ComposableSingletons$UiKt$4`) as Function2<Composer, Int, Unit>
    internal val lambda_102: Function2<Composer, Int, Unit> = composableLambdaInstance(-156279583, false, `ComposableSingletons$UiKt$5`) as Function2<Composer, Int, Unit>
    internal val lambda_103: Function2<Composer, Int, Unit> = composableLambdaInstance(1379117087, false, `ComposableSingletons$UiKt$6`) as Function2<Composer, Int, Unit>
    internal val lambda_104: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-239830687, false, `ComposableSingletons$UiKt$7`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_105: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(276240028, false, `ComposableSingletons$UiKt$8`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_106: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-445702084, false, `ComposableSingletons$UiKt$9`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_107: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2127262526, false, `ComposableSingletons$UiKt$10`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_108: Function2<Composer, Int, Unit> = composableLambdaInstance(379612995, false, `ComposableSingletons$UiKt$11`) as Function2<Composer, Int, Unit>
    internal val lambda_109: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-56479909, false, `ComposableSingletons$UiKt$12`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_110: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-406405575, false, `ComposableSingletons$UiKt$14`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_111: Function2<Composer, Int, Unit> = composableLambdaInstance(805375102, false, `ComposableSingletons$UiKt$15`) as Function2<Composer, Int, Unit>
    internal val lambda_112: Function2<Composer, Int, Unit> = composableLambdaInstance(1236870607, false, `ComposableSingletons$UiKt$16`) as Function2<Composer, Int, Unit>
    internal val lambda_113: Function2<Composer, Int, Unit> = composableLambdaInstance(-768130115, false, `ComposableSingletons$UiKt$17`) as Function2<Composer, Int, Unit>
    internal val lambda_114: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(260069657, false, `ComposableSingletons$UiKt$18`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_115: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1268230651, false, `ComposableSingletons$UiKt$19`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_116: Function2<Composer, Int, Unit> = composableLambdaInstance(191183446, false, `ComposableSingletons$UiKt$20`) as Function2<Composer, Int, Unit>
    internal val lambda_117: Function2<Composer, Int, Unit> = composableLambdaInstance(1569548579, false, `ComposableSingletons$UiKt$21`) as Function2<Composer, Int, Unit>
    /**
     * Wrappers are created eagerly with the object, so even an entry that no screen shows costs an
     * allocation at first access. The blocks themselves run only when a caller invokes the wrapper
     * with a Composer.
     */
    internal val lambda_118: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(370007408, false, `ComposableSingletons$UiKt$22`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_119: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-50507431, false, `ComposableSingletons$UiKt$23`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_120: Function2<Composer, Int, Unit> = composableLambdaInstance(-1080502784, false, `ComposableSingletons$UiKt$25`) as Function2<Composer, Int, Unit>
    internal val lambda_121: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(246588249, false, `ComposableSingletons$UiKt$26`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_122: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(602133037, false, `ComposableSingletons$UiKt$27`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_123: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(595743541, false, `ComposableSingletons$UiKt$28`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_124: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1622807892, false, `ComposableSingletons$UiKt$29`) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_125: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1097149457, false, `ComposableSingletons$UiKt$30`) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * Declaration order only sets creation order. Callers read fields by name, so a new entry can
     * go at the end without disturbing the others, as long as its key and function type are chosen
     * as described above.
     */
    internal val lambda_126: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(283818362, false, `ComposableSingletons$UiKt$31`) as Function3<LazyItemScope, Composer, Int, Unit>
}
