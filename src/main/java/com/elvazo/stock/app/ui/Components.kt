/*
 * Shared Compose building blocks for the app's screens: cards and divided lists, buttons, chips,
 * pills, filter and segmented controls, text fields, a numeric stepper and small spacing helpers.
 * Each is a stateless composable that draws what its arguments describe and reports taps or edits
 * back through the callbacks it is given, so the caller owns all values. Rounded containers build
 * the same shape with `shape` and apply it to clip, background and border in turn, so fill and
 * outline share one corner radius. The two text inputs each remember their own interaction source
 * and use its focus state to pick a border colour.
 */
package com.elvazo.stock.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Invisible zero-width border stroke. */
val NoBorder = BorderStroke(0.dp, Color.Transparent)

/**
 * Takes the corner radius as a whole number of dp, so `shape(14)` equals
 * `RoundedCornerShape(14.dp)`.
 */
fun shape(r: Int): RoundedCornerShape = RoundedCornerShape(r.dp)

/** Surface card with a rounded clip and hairline border. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    radius: Int = 18,
    bg: Color = C.surface,
    border: Color = C.border,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the fill follows the rounded corners; the border is drawn
    // last with the same radius. fillMaxWidth follows the caller's modifier, so a card takes all
    // the width its parent allows unless the caller bounds it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape(radius))
            .background(bg)
            .border(1.dp, border, shape(radius)),
        content = content,
    )
}

/** 1 dp hairline divider, optionally inset. */
@Composable
fun Divider(color: Color = C.border, start: Dp = 0.dp) {
    // Padding comes before background, so the `start` inset stays uncoloured and shortens the line
    // instead of shifting it past the right edge.
    Box(
        modifier = Modifier
            .padding(start = start)
            .fillMaxWidth()
            .height(1.dp)
            .background(color),
    )
}

/** List of rows separated by hairlines, inside a Card. */
@Composable
fun <T> RowsCard(
    items: List<T>,
    modifier: Modifier = Modifier,
    row: @Composable (T) -> Unit,
) {
    Card(modifier = modifier) {
        // A divider goes before every item except the first, so n items get n − 1 hairlines; an
        // empty list leaves only the card's outline.
        items.forEachIndexed { i, item -> if (i > 0) Divider(); row(item) }
    }
}

/** Status pill (24 dp tall by default, tighter padding at 22 dp and below). */
@Composable
fun PillView(p: Pill, height: Int = 24, size: Float = 12f, modifier: Modifier = Modifier) {
    // The corner radius is half the height, giving fully round ends: 24 gives 12 dp. Integer
    // division rounds odd heights down, so 25 also gives 12 dp.
    Box(
        modifier = modifier
            .height(height.dp)
            .clip(RoundedCornerShape((height / 2).dp))
            .background(p.tone.bg)
            .padding(horizontal = if (height <= 22) 8.dp else 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the pill one line tall; a long label is cut off instead of wrapping.
        Text(p.label, style = t(size, 700, p.tone.fg), maxLines = 1)
    }
}

/** Field label with an optional muted caption. */
@Composable
fun Label(text: String, opt: String = "") {
    Row(verticalAlignment = Alignment.Top) {
        Text(text, style = t(13.5f, 600))
        // The caption gets a leading space and is left out entirely when `opt` is empty.
        if (opt.isNotEmpty()) Text(" $opt", style = t(13.5f, 500, C.text3))
    }
}

/** Monospace single-line value text. */
@Composable
fun Mono(text: String, size: Float = 13.5f, color: Color = C.text) =
    Text(text, style = t(size, 600, color, mono = true), maxLines = 1)

/** Touchable wrapper. Null onTap = non-interactive. */
@Composable
fun Tap(onTap: (() -> Unit)?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // With a null onTap no clickable modifier is added, so the box shows no ripple and no click
    // action.
    Box(
        modifier = if (onTap != null) modifier.clickable(onClick = onTap) else modifier,
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Large primary button (brand background; muted when dim). */
@Composable
fun PrimaryButton(
    label: String,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
    height: Int = 52,
    icon: String? = null,
    size: Float = 16f,
) {
    // heightIn sets only a minimum, so a wrapping label makes the button taller. Clickable comes
    // after clip, so the ripple stays inside the rounded corners, and before padding, so the
    // padding counts as touch area.
    Row(
        modifier = modifier
            .heightIn(min = height.dp)
            .clip(shape(14))
            .background(if (dim) C.disabledBg else C.brand)
            .clickable(onClick = onTap)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `dim` changes only the colours; the click handler stays attached either way.
        val fg = if (dim) C.disabledFg else Color.White
        if (icon != null) {
            Icn(icon, fg, 18)
            Spacer(Modifier.width(8.dp))
        }
        // The icon is drawn only when one is given, followed by an 8 dp gap before the label.
        Text(label, style = t(size, 700, fg), textAlign = TextAlign.Center)
    }
}

/** Secondary ghost button (surface + hairline border). */
@Composable
fun SecondaryButton(
    label: String,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    height: Int = 52,
    icon: String? = null,
    size: Float = 15.5f,
) {
    // Same modifier order as PrimaryButton. `danger` changes only the border and text colours; the
    // background is always the surface colour.
    Row(
        modifier = modifier
            .heightIn(min = height.dp)
            .clip(shape(14))
            .background(C.surface)
            .border(1.dp, if (danger) C.errBorder else C.inputBorder, shape(14))
            .clickable(onClick = onTap)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val fg = if (danger) C.err else C.text
        if (icon != null) {
            Icn(icon, fg, 18)
            Spacer(Modifier.width(8.dp))
        }
        Text(label, style = t(size, 700, fg), textAlign = TextAlign.Center)
    }
}

/** Text input with placeholder and optional trailing content. */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    error: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    minHeight: Int = 52,
) {
    // remember keeps one interaction source across recompositions. A new one on each pass would
    // lose the focus state read just below.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Error wins over focus: an errored, focused field gets the error colour. The border width
    // depends only on focus, so it is still 1.5 dp.
    val border = if (error) C.err else if (focused) C.brand else C.inputBorder
    val textStyle = t(16f, 400, C.text)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        interactionSource = interaction,
        cursorBrush = SolidColor(C.brand),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight.dp)
                    .clip(shape(12))
                    .background(C.surface)
                    .border(if (focused) 1.5.dp else 1.dp, border, shape(12))
                    .padding(
                        start = 14.dp,
                        end = if (trailing != null) 6.dp else 14.dp,
                        top = if (singleLine) 0.dp else 12.dp,
                        bottom = if (singleLine) 0.dp else 12.dp,
                    ),
                verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
            ) {
                // The placeholder and the editable text share this Box, so the placeholder sits in
                // the same spot and is drawn underneath. It shows only while `value` is empty.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (value.isEmpty()) Text(placeholder, style = t(16f, 400, C.text3, lh = 1.4f))
                    inner()
                }
                // When trailing content is present, the end padding drops from 14 dp to 6 dp so
                // that content sits close to the edge.
                trailing?.invoke()
            }
        },
    )
}

/** −/value/+ stepper; typed input keeps digits only. */
@Composable
fun Stepper(value: String, onMinus: () -> Unit, onPlus: () -> Unit, onInput: (String) -> Unit, big: Boolean = false, error: Boolean = false) {
    // Button diameter in dp. The big variant uses 56 dp buttons and a 140 × 72 field; the small
    // one uses 44 dp buttons and an 84 × 44 field.
    val btn = if (big) 56 else 44
    Row(
        horizontalArrangement = Arrangement.spacedBy(if (big) 12.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(btn.dp).clip(CircleShape).background(C.line).clickable(onClick = onMinus),
            contentAlignment = Alignment.Center,
        ) { Icn("minus", C.text, if (big) 22 else 18) }
        val interaction = remember { MutableInteractionSource() }
        val focused by interaction.collectIsFocusedAsState()
        // Every edit passes through a digit filter before reaching the caller. Typing "1a2" sends
        // "12", "-5" sends "5" and "3.5" sends "35", so signs and decimals cannot be entered. The
        // field always shows the caller's `value`, not the filtered text.
        BasicTextField(
            value = value,
            onValueChange = { onInput(it.filter(Char::isDigit)) },
            textStyle = (if (big) t(34f, 800, C.text, ls = -0.02f) else t(18f, 700, C.text))
                .copy(textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            interactionSource = interaction,
            cursorBrush = SolidColor(C.brand),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .width(if (big) 140.dp else 84.dp)
                        .height(if (big) 72.dp else 44.dp)
                        .clip(RoundedCornerShape(if (big) 36.dp else 22.dp))
                        .background(C.surface)
                        .border(1.dp, if (error) C.err else if (focused) C.brand else C.inputBorder, RoundedCornerShape(if (big) 36.dp else 22.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The grey "0" uses the same size and weight as the real value, so it lines up
                    // exactly where typed digits will appear.
                    if (value.isEmpty()) Text("0", style = t(if (big) 34f else 18f, if (big) 800 else 700, C.text3).copy(textAlign = TextAlign.Center))
                    inner()
                }
            },
        )
        // The minus and plus buttons call their callbacks directly; no bounds are checked here.
        Box(
            modifier = Modifier.size(btn.dp).clip(CircleShape).background(C.line).clickable(onClick = onPlus),
            contentAlignment = Alignment.Center,
        ) { Icn("plus", C.text, if (big) 22 else 18) }
    }
}

// ── Photo placeholder ───────────────────────────────────────────────────────

fun Modifier.stripes(): Modifier = this.drawBehind {
    // Diagonal alternating stripes repeating every 12 dp.
    val step = 12.dp.toPx()
    // Hard colour stops at 0.5 make two flat bands with no blending between them. At density 2,
    // step is 24 px, so the gradient runs from (0,0) to (24,24) with photoA on the first half and
    // photoB on the second, then repeats diagonally.
    drawRect(
        brush = Brush.linearGradient(
            0f to C.photoA, 0.5f to C.photoA, 0.5f to C.photoB, 1f to C.photoB,
            start = Offset.Zero,
            end = Offset(step, step),
            tileMode = TileMode.Repeated,
        ),
    )
}

// ── Segmented row / filter button / chip ────────────────────────────────────

/** Equal-width segments on a track; the active segment gets the surface background. */
@Composable
fun SegmentedRow(items: List<B.SegItem>, height: Int = 40, size: Float = 14.5f) {
    // The track has 4 dp padding and 4 dp gaps. On a 300 dp width with 3 items, each segment gets
    // (300 − 8 − 8) / 3 ≈ 94.7 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape(14))
            .background(C.line)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment takes its highlight from its own `on` flag; nothing here limits how many
        // can be on at once.
        for (item in items) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = height.dp)
                    .clip(shape(10))
                    .background(if (item.on) C.surface else Color.Transparent)
                    .clickable(onClick = item.onTap),
                contentAlignment = Alignment.Center,
            ) {
                // Labels are kept to one line and ellipsized, because equal weights give every
                // segment the same width whatever its text length.
                Text(
                    text = item.label,
                    style = t(size, 700, if (item.on) C.text else C.text2),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Toggle chip: solid brand when on, surface with hairline when off. */
@Composable
fun ChipButton(c: Chip, height: Int = 36) {
    // The radius is half the height, so the chip is a capsule. When on, the border matches the
    // brand background and so cannot be seen.
    Box(
        modifier = Modifier
            .height(height.dp)
            .clip(RoundedCornerShape((height / 2).dp))
            .background(if (c.on) C.brand else C.surface)
            .border(1.dp, if (c.on) C.brand else C.inputBorder, RoundedCornerShape((height / 2).dp))
            .clickable(onClick = c.onTap)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(c.label, style = t(14f, 600, if (c.on) Color.White else C.body), maxLines = 1)
    }
}

/** Filter button: optional leading icon, ellipsized label, chevron. */
@Composable
fun FilterButton(f: FilterBtn) {
    // Fixed at 38 dp tall with a 19 dp radius, giving a capsule, and capped at 260 dp wide.
    Row(
        modifier = Modifier
            .height(38.dp)
            .widthIn(max = 260.dp)
            .clip(RoundedCornerShape(19.dp))
            .background(if (f.on) C.brand50 else C.surface)
            .border(1.dp, if (f.on) C.brand else C.inputBorder, RoundedCornerShape(19.dp))
            .clickable(onClick = f.onTap)
            .padding(start = 12.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val fg = if (f.on) C.brandInk else C.body
        // The icon is read into a local so the null check smart-casts it for the call below.
        val icon = f.icon
        if (icon != null) Icn(icon, fg, 18)
        // weight(1f, fill = false) lets a long label shrink and ellipsize so the chevron stays
        // visible, without stretching a short label to fill the row.
        Text(f.label, style = t(13.5f, 600, fg), overflow = TextOverflow.Ellipsis, maxLines = 1,
            modifier = Modifier.weight(1f, fill = false))
        Icn("chevD", fg, 18)
    }
}

/** Rounded square well with a centred icon. */
@Composable
fun IconWell(icon: String, bg: Color, fg: Color, size: Int = 40, radius: Int = 12, iconSize: Int = 18) {
    // size, radius and iconSize are all in dp.
    Box(
        modifier = Modifier.size(size.dp).clip(shape(radius)).background(bg),
        contentAlignment = Alignment.Center,
    ) { Icn(icon, fg, iconSize) }
}

/** Section heading (size 16, weight 700). */
@Composable
fun SectionTitle(text: String) = Text(text, style = t(16f, 700))

/** Greedy spacer filling the remaining row width. */
@Composable fun RowScope.Grow() = Spacer(Modifier.weight(1f))
/**
 * Fixed vertical gap of h dp. It can be used only inside a Column, just as Grow can be used only
 * inside a Row.
 */
@Composable fun ColumnScope.Gap(h: Int) = Spacer(Modifier.height(h.dp))

/** Small secondary text helper. */
@Composable
fun Small(text: String, color: Color = C.text2, size: Float = 13f, weight: Int = 400, style: TextStyle? = null) =
    Text(text, style = style ?: t(size, weight, color))

/** Touch-target guard: minimum 48 dp tall for tappable rows. */
fun Modifier.minTap(): Modifier = this.then(Modifier.defaultMinSize(minHeight = 48.dp))
