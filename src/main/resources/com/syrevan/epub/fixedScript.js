/*
 * Page script for fixed-layout books (PageScriptProvider.getScript()).
 *
 * It runs in each page iframe of the container page blank.html, which loads it as fixedScript.js,
 * and, sent as a javascript: URL, as the top-level script of the capture and search views. A
 * javascript: URL loses its line breaks and has its percent escapes decoded, so this file uses no
 * line comments, ends every statement with a semicolon and contains no percent sign. It may run
 * twice in the same page: it declares only vars and functions, installs its listener once, and
 * ends with void 0 so that, as a javascript: URL, it does not replace the page.
 *
 * Offsets are character offsets in the page's body text: the text nodes under body in document
 * order, without the text of script and style elements. In fixed layout the index arguments are
 * 0 and are ignored. A highlight is a set of span elements around its text, marked with
 * data-fx-so and data-fx-eo, so the body text and the offsets do not change when it is drawn.
 *
 * Events go to Java as navigations of this window to systemevent: URLs. Inside an iframe such a
 * navigation reaches the WebView client's shouldOverrideUrlLoading (subframe navigations to
 * non-http schemes do), and the same code works at the top level of the capture and search views,
 * without reaching into another frame. Java consumes every systemevent: URL, so the page stays.
 */

var fxInstalled;
var fxQueue;
var fxSending;

function fxTexts() {
    var out = [];
    var body = document.body;
    var walker, node, parentName;
    if (!body) return out;
    walker = document.createTreeWalker(body, 4, null, false);
    while ((node = walker.nextNode())) {
        parentName = node.parentNode ? String(node.parentNode.localName).toLowerCase() : '';
        if (parentName === 'script' || parentName === 'style') continue;
        out.push(node);
    }
    return out;
}

function fxBodyText(texts) {
    var parts = [];
    var i;
    for (i = 0; i < texts.length; i++) parts.push(texts[i].data);
    return parts.join('');
}

function fxOffsetOf(container, offset) {
    var texts = fxTexts();
    var point = document.createRange();
    var count = 0;
    var i, text;
    point.setStart(container, offset);
    for (i = 0; i < texts.length; i++) {
        text = texts[i];
        if (text === container) return count + offset;
        if (point.comparePoint(text, 0) >= 0) return count;
        count += text.length;
    }
    return count;
}

function fxSegments(startOffset, endOffset) {
    var texts = fxTexts();
    var out = [];
    var count = 0;
    var i, text, from, to;
    for (i = 0; i < texts.length && count < endOffset; i++) {
        text = texts[i];
        from = Math.max(startOffset, count);
        to = Math.min(endOffset, count + text.length);
        if (from < to) out.push({node: text, start: from - count, end: to - count});
        count += text.length;
    }
    return out;
}

function fxBool(value) {
    return value === true || String(value) === 'true';
}

function fxClean(text) {
    return text.replace(/\s+/g, ' ');
}

function fxMarks() {
    return document.body ? document.body.getElementsByTagName('span') : [];
}

function fxIsMark(element) {
    return element.nodeType === 1 && element.hasAttribute('data-fx-so');
}

function fxFind(startOffset, endOffset, forSearch) {
    var spans = fxMarks();
    var out = [];
    var i, span;
    for (i = 0; i < spans.length; i++) {
        span = spans[i];
        if (!fxIsMark(span)) continue;
        if (span.getAttribute('data-fx-so') !== String(startOffset)) continue;
        if (span.getAttribute('data-fx-eo') !== String(endOffset)) continue;
        if ((span.getAttribute('data-fx-search') === 'true') !== forSearch) continue;
        out.push(span);
    }
    return out;
}

function fxStyle(span, color, isNote) {
    span.setAttribute('data-fx-color', color);
    span.setAttribute('data-fx-note', isNote ? 'true' : 'false');
    span.style.backgroundColor = color;
}

function fxWrap(segment, startOffset, endOffset, forSearch) {
    var node = segment.node;
    var parent = node.parentNode;
    var span;
    if (!parent || parent.namespaceURI !== document.body.namespaceURI) return null;
    if (node.data.substring(segment.start, segment.end).replace(/\s+/g, '') === '') return null;
    if (segment.end < node.length) node.splitText(segment.end);
    if (segment.start > 0) node = node.splitText(segment.start);
    span = document.createElementNS(parent.namespaceURI, 'span');
    span.setAttribute('data-fx-so', String(startOffset));
    span.setAttribute('data-fx-eo', String(endOffset));
    span.setAttribute('data-fx-search', forSearch ? 'true' : 'false');
    parent.insertBefore(span, node);
    span.appendChild(node);
    return span;
}

function fxUnwrap(span) {
    var parent = span.parentNode;
    if (!parent) return;
    while (span.firstChild) parent.insertBefore(span.firstChild, span);
    parent.removeChild(span);
    parent.normalize();
}

function makeHighlight(startIndex, startOffset, endIndex, endOffset, color, isNote, forSearch) {
    var search = fxBool(forSearch);
    var spans, segments, span, i;
    try {
        startOffset = Math.floor(Number(startOffset));
        endOffset = Math.floor(Number(endOffset));
        spans = fxFind(startOffset, endOffset, search);
        if (spans.length === 0) {
            segments = fxSegments(startOffset, endOffset);
            for (i = 0; i < segments.length; i++) {
                span = fxWrap(segments[i], startOffset, endOffset, search);
                if (span) spans.push(span);
            }
        }
        for (i = 0; i < spans.length; i++) fxStyle(spans[i], color, fxBool(isNote));
    } catch (err) {
        fxLog('makeHighlight: ' + err);
    }
}

function changeHighlight(startIndex, startOffset, endIndex, endOffset, color, isNote) {
    var spans = fxFind(Math.floor(Number(startOffset)), Math.floor(Number(endOffset)), false);
    var i;
    for (i = 0; i < spans.length; i++) fxStyle(spans[i], color, fxBool(isNote));
}

function deleteHighlight(startIndex, startOffset, endIndex, endOffset) {
    var spans = fxFind(Math.floor(Number(startOffset)), Math.floor(Number(endOffset)), false);
    var i;
    for (i = 0; i < spans.length; i++) fxUnwrap(spans[i]);
}

function clearMarkersForSearch() {
    var spans = fxMarks();
    var found = [];
    var i;
    for (i = 0; i < spans.length; i++) {
        if (fxIsMark(spans[i]) && spans[i].getAttribute('data-fx-search') === 'true') found.push(spans[i]);
    }
    for (i = 0; i < found.length; i++) fxUnwrap(found[i]);
}

/* Reply: startIndex=0&startOffset=S&endIndex=0&endOffset=E&text=T&endselection, or '' if none. */
function getSelectionInformation() {
    var selection = window.getSelection();
    var range, startOffset, endOffset, text;
    if (!selection || selection.rangeCount === 0 || selection.isCollapsed) return '';
    range = selection.getRangeAt(0);
    startOffset = fxOffsetOf(range.startContainer, range.startOffset);
    endOffset = fxOffsetOf(range.endContainer, range.endOffset);
    text = fxClean(fxBodyText(fxTexts()).substring(startOffset, endOffset));
    return 'startIndex=0&startOffset=' + startOffset + '&endIndex=0&endOffset=' + endOffset
        + '&text=' + text + '&endselection';
}

function deselect() {
    var selection = window.getSelection();
    if (selection) selection.removeAllRanges();
}

function startPage() {
    var media = document.querySelectorAll('audio, video');
    var i, played;
    for (i = 0; i < media.length; i++) {
        if (!media[i].hasAttribute('autoplay')) continue;
        played = media[i].play();
        if (played && played.catch) played.catch(function () {});
    }
}

function stopPage() {
    var media = document.querySelectorAll('audio, video');
    var i;
    for (i = 0; i < media.length; i++) media[i].pause();
}

/*
 * Search: the key is matched without regard to case, and a run of white space in the key or the
 * text matches any other run. Reply: records uniqueIndex#####startOffset#####endOffset#####
 * pageIndex#####nodeName#####text joined by =====, then =====end; or not_found. uniqueIndex is 0,
 * as for every fixed-layout offset, and pageIndex is 0: the chapter is one page.
 */
function findAll(key) {
    var texts = fxTexts();
    var raw = fxBodyText(texts);
    var chars = [];
    var map = [];
    var records = [];
    var i, c, lower, needle, pos, start, end, count, name, before, after, snippet;
    for (i = 0; i < raw.length; i++) {
        c = raw.charAt(i);
        if (/\s/.test(c)) {
            if (chars.length > 0 && chars[chars.length - 1] === ' ') continue;
            c = ' ';
        }
        lower = c.toLowerCase();
        chars.push(lower.length === 1 ? lower : c);
        map.push(i);
    }
    chars = chars.join('');
    needle = String(key).replace(/\s+/g, ' ').toLowerCase();
    if (needle === '' || needle === ' ') return 'not_found';
    pos = chars.indexOf(needle);
    while (pos >= 0) {
        start = map[pos];
        end = map[pos + needle.length - 1] + 1;
        name = '';
        count = 0;
        for (i = 0; i < texts.length; i++) {
            count += texts[i].length;
            if (start < count) {
                name = String(texts[i].parentNode.localName).toLowerCase();
                break;
            }
        }
        before = raw.substring(Math.max(0, start - 30), start);
        after = raw.substring(end, Math.min(raw.length, end + 50));
        if (start > 30) before = before.replace(/^\S*/, '');
        if (end + 50 < raw.length) after = after.replace(/\S*$/, '');
        snippet = fxClean(before + raw.substring(start, end) + after).replace(/^\s+|\s+$/g, '');
        records.push('0#####' + start + '#####' + end + '#####0#####' + name + '#####' + snippet);
        pos = chars.indexOf(needle, pos + needle.length);
    }
    if (records.length === 0) return 'not_found';
    return records.join('=====') + '=====end';
}

function fxSend(url) {
    if (!fxQueue) fxQueue = [];
    fxQueue.push(url);
    if (!fxSending) fxNext();
}

/* One navigation at a time: a second one started at once could cancel the first. */
function fxNext() {
    var url;
    if (!fxQueue || fxQueue.length === 0) {
        fxSending = false;
        return;
    }
    fxSending = true;
    url = fxQueue.shift();
    window.location.href = url;
    setTimeout(fxNext, 100);
}

function fxLog(text) {
    fxSend('systemevent:msg:' + text);
}

function fxHref(element) {
    if (element.localName !== 'a') return null;
    return element.getAttribute('href') || element.getAttributeNS('http://www.w3.org/1999/xlink', 'href');
}

/*
 * A link to another page of the book (not a bare #fragment) becomes
 * systemevent:link?href=H&pageIndex=0, with H as written in the page (Java drops any fragment).
 * An absolute http(s) link goes to the top window, whose navigation Java opens outside the
 * reader. A tap on a highlight (not on a search marker) becomes systemevent:highlight?startIndex=0
 * &startOffset=S&endIndex=0&endOffset=E&color=C&isNote=B&endhighlight.
 */
function fxClick(event) {
    var element = event.target;
    var href = null;
    var mark = null;
    while (element && element.nodeType === 1) {
        if (href === null) href = fxHref(element);
        if (!mark && fxIsMark(element) && element.getAttribute('data-fx-search') !== 'true') mark = element;
        element = element.parentNode;
    }
    if (href) {
        if (href.charAt(0) === '#' || /^javascript:/i.test(href)) return;
        if (/^[a-z][a-z0-9+.\-]*:/i.test(href) && !/^https?:/i.test(href)) return;
        event.preventDefault();
        if (/^https?:/i.test(href)) {
            try {
                window.top.location.href = href;
            } catch (err) {
                window.location.href = href;
            }
            return;
        }
        fxSend('systemevent:link?href=' + href + '&pageIndex=0');
        return;
    }
    if (mark) {
        fxSend('systemevent:highlight?startIndex=0&startOffset=' + mark.getAttribute('data-fx-so')
            + '&endIndex=0&endOffset=' + mark.getAttribute('data-fx-eo')
            + '&color=' + mark.getAttribute('data-fx-color')
            + '&isNote=' + mark.getAttribute('data-fx-note') + '&endhighlight');
    }
}

if (!fxInstalled) {
    fxInstalled = true;
    document.addEventListener('click', fxClick, true);
    fxSend('systemevent:initialized');
}
void 0;
