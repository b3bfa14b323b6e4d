/*
 * Core script of the reflowable views (Script.coreScript()).
 *
 * ReflowableView installs it as a javascript: URL after each page load, into the chapter views and
 * into the paging and search views. Such a URL loses its line breaks and tabs and has its percent
 * escapes decoded, so this file has no line comments, no tabs, no percent sign, and every
 * statement ends with a semicolon. It may run twice in the same page: its state lives in
 * window.csState, it declares only vars and functions, it installs its listeners once, and it
 * ends with void 0 so that, as a javascript: URL, it does not replace the page. For the same
 * reason every function that Java calls without a result returns undefined.
 *
 * Layout: resizeLayout lays the body out in CSS columns, one page per view width (two columns a
 * page when double-paged), pages side by side (right to left for RTL books); in vertical writing
 * the pages stack downwards; in scroll mode there are no columns. It then sends
 * systemevent:pagingEnd. Java turns pages itself by scrolling the WebView.
 *
 * Positions: text is the text nodes under body in document order (without script and style).
 * Index 0 is body and its offsets are offsets in that whole text (chapter offsets). The other
 * unique indexes number the elements under body in document order from 1 (the highlight spans
 * this script inserts are not counted), and their offsets count the text inside that element.
 * A point in the text is given by the nearest enclosing element that is not an inline element.
 * Range ends: getRects and getRectsForTTS include the end offset, getTextByUniqueIndexes and
 * createSelectionByUniqueIndexes exclude it.
 *
 * Coordinates: arguments are CSS px in the viewport. Rects are document coordinates (viewport
 * plus scroll), carets are viewport coordinates. For horizontal RTL books Java adds three page
 * widths to x (toWebValueX), so x is taken back here and added to what is returned.
 *
 * Events go to Java as navigations to systemevent: URLs, sent one at a time.
 */

var csVersion = 840;
var CS = window.csState || (window.csState = {
    q: [], sending: false, dirty: true, fontUnit: 'px', laidOut: false, seq: 0,
    pf: 0, ph: 0, gap: 0, n: 1, rtl: false, vert: false, scroll: false, dbl: false,
    sel: null, colors: [], found: null, foundAt: 0, listening: false, observer: null
});
var csXhtml = 'http://www.w3.org/1999/xhtml';
var csXlink = 'http://www.w3.org/1999/xlink';
var csInline = {
    a: 1, abbr: 1, acronym: 1, b: 1, bdi: 1, bdo: 1, big: 1, br: 1, cite: 1, code: 1, dfn: 1,
    em: 1, font: 1, i: 1, kbd: 1, label: 1, mark: 1, q: 1, rb: 1, rp: 1, rt: 1, rtc: 1, ruby: 1,
    s: 1, samp: 1, small: 1, span: 1, strike: 1, strong: 1, sub: 1, sup: 1, time: 1, tt: 1,
    u: 1, 'var': 1, wbr: 1
};

/* ---- messages to Java ---- */

function csSend(url) {
    CS.q.push(url);
    if (!CS.sending) {
        csFlush();
    }
}

function csFlush() {
    var u = CS.q.shift();
    if (u === undefined) {
        CS.sending = false;
        return;
    }
    CS.sending = true;
    try {
        window.location.href = u;
    } catch (e) {
    }
    setTimeout(csFlush, 40);
}

function csLog(text) {
    csSend('systemevent:msg:' + encodeURIComponent(String(text)));
}

/* ---- text and element indexes ---- */

function csBody() {
    return document.body || document.getElementsByTagName('body')[0] || document.documentElement;
}

function csName(e) {
    return String(e.localName || e.nodeName || '').toLowerCase();
}

function csBuild() {
    if (!CS.dirty && CS.nodes) {
        return CS;
    }
    var body = csBody();
    var nodes = [], starts = [], parts = [], total = 0, gen = (CS.gen || 0) + 1;
    var w = document.createTreeWalker(body, 4, null, false);
    var n, p;
    while ((n = w.nextNode())) {
        p = n.parentNode ? csName(n.parentNode) : '';
        if (p === 'script' || p === 'style' || p === 'noscript' || p === 'title') {
            continue;
        }
        n.csGen = gen;
        n.csIndex = nodes.length;
        nodes.push(n);
        starts.push(total);
        parts.push(n.data);
        total += n.data.length;
    }
    var all = body.getElementsByTagName('*'), els = [], i, e;
    for (i = 0; i < all.length; i++) {
        e = all[i];
        if (e.hasAttribute && e.hasAttribute('data-cs-mark')) {
            continue;
        }
        els.push(e);
        e.csGen = gen;
        e.csIndex = els.length;
    }
    CS.nodes = nodes;
    CS.starts = starts;
    CS.gen = gen;
    CS.text = parts.join('');
    CS.total = total;
    CS.els = els;
    CS.normText = null;
    csObserve();
    CS.dirty = !CS.observer;
    return CS;
}

/* position of a text node in CS.nodes, or undefined (expando fields instead of a Map, for old
   WebViews) */
function csTextIndex(n) {
    return (n && n.csGen === CS.gen) ? n.csIndex : undefined;
}

function csObserve() {
    if (CS.observer || !window.MutationObserver) {
        return;
    }
    CS.observer = new MutationObserver(function () {
        CS.dirty = true;
    });
    CS.observer.observe(csBody(), {childList: true, subtree: true, characterData: true});
}

function createElementIndexes() {
    CS.dirty = true;
    csBuild();
}

function createElementIndexesForPC() {
    createElementIndexes();
}

/* last text node that starts at or before g */
function csNodeAt(g) {
    var s = CS.starts, lo = 0, hi = s.length - 1, mid, r = 0;
    while (lo <= hi) {
        mid = (lo + hi) >> 1;
        if (s[mid] <= g) {
            r = mid;
            lo = mid + 1;
        } else {
            hi = mid - 1;
        }
    }
    return r;
}

/* a DOM point for chapter offset g; an end point stays in the text before g */
function csPoint(g, isEnd) {
    var c = csBuild(), i;
    if (!c.nodes.length) {
        return null;
    }
    g = Math.max(0, Math.min(g, c.total));
    i = csNodeAt(isEnd ? g - 1 : g);
    if (isEnd && g === 0) {
        i = 0;
    }
    return {node: c.nodes[i], offset: Math.max(0, Math.min(g - c.starts[i], c.nodes[i].data.length))};
}

function csRange(gs, ge) {
    var a = csPoint(gs, false), b = csPoint(ge, true), r;
    if (!a || !b) {
        return null;
    }
    r = document.createRange();
    r.setStart(a.node, a.offset);
    r.setEnd(b.node, b.offset);
    return r;
}

function csElement(i) {
    var c = csBuild();
    i = Number(i);
    if (i === 0) {
        return csBody();
    }
    return c.els[i - 1] || null;
}

function csIndexOf(e) {
    var c = csBuild();
    if (!e || e === csBody()) {
        return 0;
    }
    return e.csGen === c.gen ? e.csIndex : 0;
}

/* chapter offset of the first text in (or after) element e */
function csStartOf(e) {
    var c = csBuild(), nodes = c.nodes, lo = 0, hi = nodes.length, mid;
    if (e === csBody()) {
        return 0;
    }
    while (lo < hi) {
        mid = (lo + hi) >> 1;
        if (e.compareDocumentPosition(nodes[mid]) & 2) {
            lo = mid + 1;
        } else {
            hi = mid;
        }
    }
    return lo < nodes.length ? c.starts[lo] : c.total;
}

/* chapter offset just after the text of element e */
function csEndOf(e) {
    var c = csBuild(), nodes = c.nodes, lo = 0, hi = nodes.length, mid, d;
    if (e === csBody()) {
        return c.total;
    }
    while (lo < hi) {
        mid = (lo + hi) >> 1;
        d = e.compareDocumentPosition(nodes[mid]);
        if ((d & 2) || (d & 16)) {
            lo = mid + 1;
        } else {
            hi = mid;
        }
    }
    return lo < nodes.length ? c.starts[lo] : c.total;
}

/* chapter offset of (unique index, offset), or -1 */
function csGlobal(index, offset) {
    var e = csElement(index), g;
    if (!e) {
        return -1;
    }
    g = csStartOf(e) + Number(offset || 0);
    return Math.max(0, Math.min(g, CS.total));
}

function csContainer(node) {
    var body = csBody(), e = node.parentNode, top = null;
    while (e && e !== body && e.nodeType === 1) {
        if (!csInline[csName(e)] && !e.hasAttribute('data-cs-mark')) {
            return e;
        }
        top = e;
        e = e.parentNode;
    }
    return top || body;
}

/* unique index and offset of chapter offset g */
function csLocate(g) {
    var c = csBuild(), el;
    if (!c.nodes.length) {
        return {index: 0, offset: 0, el: csBody()};
    }
    el = csContainer(c.nodes[csNodeAt(Math.min(g, c.total - 1))]);
    return {index: csIndexOf(el), offset: g - csStartOf(el), el: el};
}

/* chapter offset of a DOM point */
function csGlobalOfPoint(node, offset) {
    var c = csBuild(), i = csTextIndex(node), nodes = c.nodes, lo = 0, hi = nodes.length, mid, r;
    if (i !== undefined) {
        return c.starts[i] + offset;
    }
    r = document.createRange();
    r.setStart(node, offset);
    while (lo < hi) {
        mid = (lo + hi) >> 1;
        if (r.comparePoint(nodes[mid], 0) < 0) {
            lo = mid + 1;
        } else {
            hi = mid;
        }
    }
    return lo < nodes.length ? c.starts[lo] : c.total;
}

function csSlice(gs, ge) {
    var c = csBuild();
    return c.text.substring(Math.max(0, gs), Math.min(ge, c.total));
}

function csTrimSpaces(s) {
    return String(s).replace(/\s+/g, ' ').replace(/^ +| +$/g, '');
}

/* ---- geometry ---- */

function csPf() {
    return CS.laidOut ? CS.pf : (window.innerWidth || 1);
}

function csPh() {
    return CS.laidOut ? CS.ph : (window.innerHeight || 1);
}

function csOffsetX() {
    return (CS.rtl && !CS.vert) ? 3 * csPf() : 0;
}

function csPageOfRect(r) {
    var pf = csPf(), ph = csPh(), cx = (r.left + r.right) / 2, cy = (r.top + r.bottom) / 2;
    if (CS.scroll || CS.vert) {
        return Math.max(0, Math.floor((cy + window.scrollY) / ph));
    }
    if (CS.rtl) {
        return Math.max(0, Math.floor((pf - (cx + window.scrollX)) / pf));
    }
    return Math.max(0, Math.floor((cx + window.scrollX) / pf));
}

function csCurrentPage() {
    if (CS.scroll || CS.vert) {
        return Math.round(window.scrollY / csPh());
    }
    return Math.round(Math.abs(window.scrollX) / csPf());
}

function csCharRect(g) {
    var c = csBuild(), i, n, o, r, rs, k;
    if (g < 0 || g >= c.total) {
        return null;
    }
    i = csNodeAt(g);
    n = c.nodes[i];
    o = g - c.starts[i];
    r = document.createRange();
    r.setStart(n, o);
    r.setEnd(n, o + 1);
    rs = r.getClientRects();
    for (k = 0; k < rs.length; k++) {
        if (rs[k].width > 0 || rs[k].height > 0) {
            return rs[k];
        }
    }
    return null;
}

function csFirstRect(e) {
    var rs = e.getClientRects(), k;
    for (k = 0; k < rs.length; k++) {
        if (rs[k].width > 0 || rs[k].height > 0) {
            return rs[k];
        }
    }
    return rs.length ? rs[0] : null;
}

function csPageOfElement(e) {
    var r = csFirstRect(e), g, k;
    if (!r) {
        g = csStartOf(e);
        for (k = g; k < CS.total && k < g + 2000 && !r; k++) {
            r = csCharRect(k);
        }
    }
    return r ? csPageOfRect(r) : 0;
}

function csMergeRect(out, r) {
    var a = {left: r.left, top: r.top, right: r.right, bottom: r.bottom};
    var p = out.length ? out[out.length - 1] : null;
    if (p && ((Math.abs(p.top - a.top) < 2 && Math.abs(p.bottom - a.bottom) < 2 && a.left <= p.right + 3 && a.right >= p.left - 3)
            || (CS.vert && Math.abs(p.left - a.left) < 2 && Math.abs(p.right - a.right) < 2 && a.top <= p.bottom + 3 && a.bottom >= p.top - 3))) {
        p.left = Math.min(p.left, a.left);
        p.top = Math.min(p.top, a.top);
        p.right = Math.max(p.right, a.right);
        p.bottom = Math.max(p.bottom, a.bottom);
        return;
    }
    out.push(a);
}

/* the line boxes of chapter text [gs, ge), in viewport coordinates */
function csRectsOf(gs, ge) {
    var c = csBuild(), out = [], i, n, s, e, r, rs, k;
    gs = Math.max(0, gs);
    ge = Math.min(ge, c.total);
    if (ge <= gs || !c.nodes.length) {
        return out;
    }
    for (i = csNodeAt(gs); i < c.nodes.length && c.starts[i] < ge; i++) {
        n = c.nodes[i];
        s = Math.max(gs - c.starts[i], 0);
        e = Math.min(ge - c.starts[i], n.data.length);
        if (e <= s) {
            continue;
        }
        r = document.createRange();
        r.setStart(n, s);
        r.setEnd(n, e);
        rs = r.getClientRects();
        for (k = 0; k < rs.length; k++) {
            if (rs[k].width > 0 && rs[k].height > 0) {
                csMergeRect(out, rs[k]);
            }
        }
    }
    return out;
}

/* rect list: left=..&top=..&right=..&bottom=..&end, records joined by ###, document px; in
   horizontal RTL left is the edge where the line starts (the right one), as HighlightRects reads */
function csRectString(list) {
    var dx = window.scrollX + csOffsetX(), dy = window.scrollY, swap = CS.rtl && !CS.vert, s = [], i, r, a, b;
    for (i = 0; i < list.length; i++) {
        r = list[i];
        a = Math.round(r.left + dx);
        b = Math.round(r.right + dx);
        s.push('left=' + (swap ? b : a) + '&top=' + Math.round(r.top + dy)
            + '&right=' + (swap ? a : b) + '&bottom=' + Math.round(r.bottom + dy) + '&end');
    }
    return s.join('###');
}

/* first chapter offset whose text is on or after the shown page (side >= limit) */
function csSideAt(g) {
    var c = CS, k, r, cy, p, cur;
    for (k = g; k < c.total && k < g + 2000; k++) {
        r = csCharRect(k);
        if (r) {
            if (CS.scroll) {
                cy = (r.top + r.bottom) / 2;
                return cy < 0 ? -1 : (cy >= csPh() ? 1 : 0);
            }
            p = csPageOfRect(r);
            cur = csCurrentPage();
            return p < cur ? -1 : (p > cur ? 1 : 0);
        }
    }
    return 1;
}

function csFirstWhere(limit) {
    var lo = 0, hi = CS.total, mid;
    while (lo < hi) {
        mid = (lo + hi) >> 1;
        if (csSideAt(mid) >= limit) {
            hi = mid;
        } else {
            lo = mid + 1;
        }
    }
    return lo;
}

/* [first, end) chapter offsets of the text on the shown page; text without a box before the
   first visible character belongs to the page before */
function csPageBounds() {
    csBuild();
    if (!CS.total) {
        return [0, 0];
    }
    var a = csFirstWhere(0), b = csFirstWhere(1);
    while (a < b && !csCharRect(a)) {
        a++;
    }
    return [a, b];
}

/* ---- layout ---- */

function csStyle(id) {
    var s = document.getElementById(id);
    if (!s) {
        s = document.createElementNS(csXhtml, 'style');
        s.setAttribute('id', id);
        s.setAttribute('type', 'text/css');
        (document.head || document.getElementsByTagName('head')[0] || document.documentElement).appendChild(s);
    }
    return s;
}

function csColumns(cw, gap) {
    return '-webkit-column-width:' + cw + 'px !important;column-width:' + cw + 'px !important;'
        + '-webkit-column-gap:' + gap + 'px !important;column-gap:' + gap + 'px !important;'
        + '-webkit-column-count:auto !important;column-count:auto !important;'
        + '-webkit-column-fill:auto !important;column-fill:auto !important;'
        + 'box-sizing:content-box !important;overflow:visible !important;max-width:none !important;max-height:none !important;';
}

function setFontUnit(unit) {
    CS.fontUnit = String(unit || 'px');
}

function setForegroundColor(color) {
    var c = String(color || '').replace(/[^0-9a-fA-F]/g, '');
    csStyle('cs-fg').textContent = c ? 'body,body *{color:#' + c + ' !important;}' : '';
}

function addStyleSheet(href) {
    csStyle('cs-sheet').textContent = '@import url("' + href + '");';
}

function setUserSelectEnabled(enabled) {
    var v = enabled ? 'text' : 'none';
    csStyle('cs-select').textContent = 'body{-webkit-user-select:' + v + ' !important;user-select:' + v + ' !important;}';
}

/*
 * resizeLayout(width, height, font, size, lineSpacing, horizontalGapRatio, verticalGapRatio,
 * doublePaged, reload, rtl, globalOffset, verticalWriting, scrollMode, unused, keepBackground
 * [, delayFactor]): width and height are view px; the page is the viewport.
 */
function resizeLayout(w, h, font, size, ls, hgr, vgr, dbl, reload, rtl, gofs, vert, scroll, unused, keepBg, delayFactor) {
    var seq = ++CS.seq, wait = 40 + Math.round(160 * (Number(delayFactor) || 0));
    var go = function () {
        setTimeout(function () {
            csFinishLayout(seq);
        }, wait);
    };
    try {
        csApplyLayout(w, h, font, size, ls, hgr, vgr, dbl, rtl, vert, scroll, keepBg);
    } catch (e) {
        csLog('resizeLayout ' + e);
    }
    if (document.fonts && document.fonts.ready && document.fonts.ready.then) {
        document.fonts.ready.then(go, go);
    } else {
        go();
    }
}

function csApplyLayout(w, h, font, size, ls, hgr, vgr, dbl, rtl, vert, scroll, keepBg) {
    var dpr = window.devicePixelRatio || 1;
    var pf = Math.round(window.innerWidth) || Math.round(Number(w) / dpr) || 1;
    var ph = Math.round(window.innerHeight) || Math.round(Number(h) / dpr) || 1;
    var css = '', cw, bh, gap, vm, sz, l, f;
    hgr = Number(hgr);
    vgr = Number(vgr);
    if (!(hgr >= 0 && hgr < 1)) {
        hgr = 0.15;
    }
    if (!(vgr >= 0 && vgr < 1)) {
        vgr = 0.10;
    }
    CS.pf = pf;
    CS.ph = ph;
    CS.rtl = !!rtl;
    CS.vert = !!vert;
    CS.scroll = !!scroll;
    CS.dbl = !!dbl && !scroll && !vert;
    gap = 2 * Math.round(pf * hgr / 2);
    vm = Math.round(ph * vgr / 2);
    CS.gap = gap;

    f = String(font || '').replace(/["\\<>{};]/g, '');
    if (f) {
        css += 'body{font-family:"' + f + '" !important;}body *{font-family:inherit !important;}';
    }
    sz = Number(size);
    if (sz > 0) {
        css += 'body{font-size:' + sz + CS.fontUnit + ' !important;}';
    }
    l = Number(ls);
    if (l > 0) {
        css += 'body,body *{line-height:' + (l >= 10 ? l / 100 : l) + ' !important;}';
    }
    if (!keepBg) {
        css += 'html,body{background-color:transparent !important;background-image:none !important;}';
    }
    if (CS.scroll) {
        css += 'html{margin:0 !important;padding:0 !important;height:auto !important;width:auto !important;}';
        css += 'body{margin:' + vm + 'px 0 ' + vm + 'px 0 !important;padding:0 !important;height:auto !important;width:auto !important;'
            + '-webkit-column-width:auto !important;column-width:auto !important;-webkit-column-count:auto !important;column-count:auto !important;}';
    } else if (CS.vert) {
        gap = 2 * Math.round(ph * vgr / 2);
        vm = Math.round(pf * hgr / 2);
        cw = ph - gap;
        bh = pf - 2 * vm;
        css += 'html{margin:0 !important;padding:0 !important;-webkit-writing-mode:vertical-rl !important;writing-mode:vertical-rl !important;'
            + 'width:' + pf + 'px !important;height:' + ph + 'px !important;}';
        css += 'body{margin:' + (gap / 2) + 'px ' + vm + 'px ' + (gap / 2) + 'px ' + vm + 'px !important;padding:0 !important;'
            + 'width:' + bh + 'px !important;height:' + cw + 'px !important;' + csColumns(cw, gap) + '}';
        css += 'img,svg,video{max-width:' + bh + 'px !important;max-height:' + cw + 'px !important;}';
    } else {
        cw = CS.dbl ? pf / 2 - gap : pf - gap;
        bh = ph - 2 * vm;
        css += 'html{margin:0 !important;padding:0 !important;height:' + ph + 'px !important;' + (CS.rtl ? 'direction:rtl !important;' : '') + '}';
        css += 'body{margin:' + vm + 'px ' + (gap / 2) + 'px ' + vm + 'px ' + (gap / 2) + 'px !important;padding:0 !important;'
            + 'width:' + cw + 'px !important;height:' + bh + 'px !important;' + csColumns(cw, gap) + '}';
        css += 'img,svg,video{max-width:' + cw + 'px !important;max-height:' + bh + 'px !important;}';
    }
    csStyle('cs-layout').textContent = css;
    csStyle('cs-size').textContent = '';
}

function csFinishLayout(seq) {
    var de = document.documentElement, pf = CS.pf, ph = CS.ph, n = 1, dw = pf;
    if (seq !== CS.seq) {
        return;
    }
    try {
        if (CS.scroll) {
            n = Math.ceil(de.scrollHeight / ph);
        } else if (CS.vert) {
            n = Math.max(1, Math.ceil(de.scrollHeight / ph));
            csStyle('cs-size').textContent = 'html{height:' + (n * ph) + 'px !important;}';
        } else {
            n = Math.max(1, Math.ceil(de.scrollWidth / pf));
            csStyle('cs-size').textContent = 'html{width:' + (n * pf) + 'px !important;}';
            dw = de.scrollWidth;
        }
    } catch (e) {
        csLog('pagingEnd ' + e);
    }
    if (!(n >= 1)) {
        n = 1;
    }
    CS.n = n;
    CS.laidOut = true;
    csSend('systemevent:pagingEnd?gap=' + CS.gap + '&pageWidth=' + pf + '&numberOfPages=' + n + '&pageFactor=' + pf
        + '&time=' + Date.now() + '&documentWidth=' + dw + '&heightFactor=' + ph + '&end');
}

function getTotalPageCount() {
    return CS.laidOut ? CS.n : Math.max(1, Math.ceil(document.documentElement.scrollWidth / csPf()));
}

function getGap() {
    return CS.gap;
}

function getWidth() {
    return csPf();
}

function getPageFactor() {
    return csPf();
}

function movePage(pageIndex) {
    var i = Number(pageIndex) || 0;
    if (CS.scroll || CS.vert) {
        window.scrollTo(window.scrollX, i * csPh());
    } else {
        window.scrollTo((CS.rtl ? -1 : 1) * i * csPf(), 0);
    }
}

function getInformation() {
    return 'pageWidth=' + csPf() + '&pageHeight=' + csPh() + '&numberOfPages=' + getTotalPageCount()
        + '&pageIndex=' + csCurrentPage() + '&textLength=' + csBuild().total + '&elements=' + CS.els.length + '&end';
}

function monitor() {
    return getInformation();
}

function hasVideo() {
    return document.getElementsByTagName('video').length > 0;
}

function hasFrame() {
    return document.getElementsByTagName('iframe').length > 0;
}

function stopMedia() {
    var list = [], k, a = document.getElementsByTagName('video'), b = document.getElementsByTagName('audio');
    for (k = 0; k < a.length; k++) {
        list.push(a[k]);
    }
    for (k = 0; k < b.length; k++) {
        list.push(b[k]);
    }
    for (k = 0; k < list.length; k++) {
        try {
            list[k].pause();
        } catch (e) {
        }
    }
}

/* ---- positions ---- */

function csTarget(id) {
    var s = String(id === undefined || id === null ? '' : id);
    if (s.charAt(0) === '#') {
        s = s.substring(1);
    }
    if (!s) {
        return null;
    }
    return document.getElementById(s) || (document.getElementsByName ? document.getElementsByName(s)[0] : null) || null;
}

function getPageIndexById3(id) {
    try {
        var e = csTarget(id);
        return e ? csPageOfElement(e) : 0;
    } catch (err) {
        return 0;
    }
}

function getPageIndexById2(id) {
    return getPageIndexById3(id);
}

function getPageIndexFromUniqueIndex(ui) {
    var e = csElement(ui);
    return e ? csPageOfElement(e) : NaN;
}

function getPageIndexFromHighlight(si, so, ei, eo) {
    var r = csHighlightRects(si, so, ei, eo);
    return r.length ? csPageOfRect(r[0]) : NaN;
}

function getLeft(e) {
    var r = e ? csFirstRect(e) : null;
    return r ? Math.round(r.left + window.scrollX + csOffsetX()) : -1;
}

function getTop(e) {
    var r = e ? csFirstRect(e) : null;
    return r ? Math.round(r.top + window.scrollY) : -1;
}

function getStartIndexInPage() {
    var b = csPageBounds();
    return b[1] > b[0] ? csLocate(b[0]).index : -1;
}

function getEndIndexInPage() {
    var b = csPageBounds();
    return b[1] > b[0] ? csLocate(b[1] - 1).index : -1;
}

/* the character nearest to a viewport point among chapter offsets [from, to], as [offset, distance] */
function csNearest(from, to, x, y) {
    var best = [-1, 1e9], k, q, d;
    for (k = from; k <= to; k++) {
        q = csCharRect(k);
        if (q) {
            d = Math.max(q.left - x, 0, x - q.right) + Math.max(q.top - y, 0, y - q.bottom);
            if (d < best[1]) {
                best = [k, d, q.height];
            }
        }
    }
    return best;
}

/* chapter offset of the character at a viewport point, or -1; the characters around the caret
   position are tried first, then (bidirectional text) the whole text node */
function csPosAt(x, y) {
    var n = null, o = 0, r, p, c, i, s, e, g, best;
    if (document.caretRangeFromPoint) {
        r = document.caretRangeFromPoint(x, y);
        if (r) {
            n = r.startContainer;
            o = r.startOffset;
        }
    } else if (document.caretPositionFromPoint) {
        p = document.caretPositionFromPoint(x, y);
        if (p) {
            n = p.offsetNode;
            o = p.offset;
        }
    }
    if (!n || n.nodeType !== 3) {
        return -1;
    }
    c = csBuild();
    i = csTextIndex(n);
    if (i === undefined || !n.data.length) {
        return -1;
    }
    s = c.starts[i];
    e = s + n.data.length - 1;
    g = s + o;
    best = csNearest(Math.max(s, g - 1), Math.min(e, g), x, y);
    if (best[0] < 0 || best[1] > Math.max(16, best[2])) {
        best = csNearest(s, e, x, y);
    }
    return (best[0] < 0 || best[1] > Math.max(16, best[2])) ? -1 : best[0];
}

function getUniqueIndex(x, y) {
    var g = csPosAt(x - csOffsetX(), y);
    return g < 0 ? -1 : csLocate(g).index;
}

function getNodeOffset(x, y) {
    var g = csPosAt(x - csOffsetX(), y);
    return g < 0 ? -1 : csLocate(g).offset;
}

/* ---- touch ---- */

function csAnchor(t) {
    while (t && t.nodeType === 1) {
        if (csName(t) === 'a' && csHref(t)) {
            return t;
        }
        t = t.parentNode;
    }
    return null;
}

function csHref(a) {
    return a.getAttribute('href') || a.getAttributeNS(csXlink, 'href') || '';
}

/* the id of the note a noteref link points to in this page, or '' */
function csNoteId(a) {
    var t = a.getAttribute('epub:type') || a.getAttributeNS('http://www.idpf.org/2007/ops', 'type') || '';
    var h = csHref(a);
    if (!/noteref/.test(t) || h.charAt(0) !== '#' || !document.getElementById(h.substring(1))) {
        return '';
    }
    return h.substring(1);
}

/* ids in showFootnote('...') are plain, or ~ and four hex digits a character */
function csEncodeId(id) {
    var s = '~', k;
    if (/^[A-Za-z0-9_.:-]+$/.test(id)) {
        return id;
    }
    for (k = 0; k < id.length; k++) {
        s += ('000' + id.charCodeAt(k).toString(16)).slice(-4);
    }
    return s;
}

function csDecodeId(id) {
    var s = String(id), out = '', k;
    if (s.charAt(0) !== '~') {
        return s;
    }
    for (k = 1; k + 4 <= s.length; k += 4) {
        out += String.fromCharCode(parseInt(s.substring(k, k + 4), 16));
    }
    return out;
}

function csSrc(e) {
    var v = '';
    if (typeof e.currentSrc === 'string' && e.currentSrc) {
        v = e.currentSrc;
    } else if (typeof e.src === 'string' && e.src) {
        v = e.src;
    } else {
        v = e.getAttribute('src') || e.getAttributeNS(csXlink, 'href') || (csName(e) === 'image' ? e.getAttribute('href') : '') || '';
        if (v) {
            try {
                v = new URL(v, document.baseURI).href;
            } catch (err) {
            }
        }
    }
    return v;
}

function csMediaSrc(e) {
    var s = csSrc(e), list;
    if (!s) {
        list = e.getElementsByTagName('source');
        if (list.length) {
            s = csSrc(list[0]);
        }
    }
    return s;
}

/* name=..&source=..&mediaSource=..&hReference=..&hasVideo=..&hasFrame=..&end */
function getNodeInformation(x, y) {
    var name = '', src = '', media = '', href = '', e, a, id;
    try {
        e = document.elementFromPoint(x - csOffsetX(), y);
        if (e) {
            name = csName(e);
            src = csSrc(e);
            if (name === 'video' || name === 'audio') {
                media = csMediaSrc(e);
            }
            a = csAnchor(e);
            if (a) {
                id = csNoteId(a);
                href = id ? "showFootnote('" + csEncodeId(id) + "')" : csHref(a);
            }
        }
    } catch (err) {
    }
    return 'name=' + name + '&source=' + src + '&mediaSource=' + media + '&hReference=' + href
        + '&hasVideo=' + hasVideo() + '&hasFrame=' + hasFrame() + '&end';
}

function getNodeName(x, y) {
    var e = document.elementFromPoint(x - csOffsetX(), y);
    return e ? e.nodeName : '';
}

function getNodeHRef(x, y) {
    var e = document.elementFromPoint(x - csOffsetX(), y), a = e ? csAnchor(e) : null;
    return a ? csHref(a) : '';
}

function showFootnote(id) {
    var note = document.getElementById(csDecodeId(id)), box, clone, list, k;
    if (!note) {
        return;
    }
    hideFootnote();
    box = document.createElementNS(csXhtml, 'div');
    box.setAttribute('id', 'cs-footnote');
    box.setAttribute('style', 'position:fixed;left:5vw;right:5vw;bottom:3vh;max-height:40vh;overflow:auto;z-index:2147483647;'
        + 'background:#fff;color:#000;border:1px solid #888;padding:0.8em;box-shadow:0 0 8px #888;font-size:0.9em;'
        + '-webkit-writing-mode:horizontal-tb;writing-mode:horizontal-tb;direction:ltr;');
    clone = note.cloneNode(true);
    clone.removeAttribute('id');
    list = clone.getElementsByTagName('*');
    for (k = 0; k < list.length; k++) {
        list[k].removeAttribute('id');
    }
    clone.setAttribute('style', 'display:block !important;margin:0 !important;');
    box.appendChild(clone);
    box.addEventListener('click', function (ev) {
        ev.preventDefault();
        ev.stopPropagation();
        hideFootnote();
    }, true);
    document.documentElement.appendChild(box);
}

function hideFootnote() {
    var b = document.getElementById('cs-footnote');
    if (b && b.parentNode) {
        b.parentNode.removeChild(b);
    }
}

/* ---- carets and ranges ---- */

function csIsWordChar(ch) {
    return !!ch && !/[\s!-\/:-@\[-\x60{-~\u00a0-\u00bf\u2000-\u206f\u3000-\u303f\uff01-\uff0f]/.test(ch);
}

function csIsIdeograph(ch) {
    return /[\u3040-\u30ff\u3400-\u9fff\uf900-\ufaff]/.test(ch);
}

/* left=..&right=..&top=..&bottom=..&char=..&index=..&offset=..&totallength=..&coc=..&end */
function csCaretString(g) {
    var c = csBuild(), r, loc, ch, ox;
    if (g < 0 || g >= c.total) {
        return 'nomatch';
    }
    r = csCharRect(g);
    if (!r) {
        return 'nomatch';
    }
    loc = csLocate(g);
    ch = c.text.charAt(g);
    if (/[&#\s]/.test(ch)) {
        ch = ' ';
    }
    ox = csOffsetX();
    return 'left=' + Math.round(r.left + ox) + '&right=' + Math.round(r.right + ox) + '&top=' + Math.round(r.top)
        + '&bottom=' + Math.round(r.bottom) + '&char=' + ch + '&index=' + loc.index + '&offset=' + loc.offset
        + '&totallength=' + (csEndOf(loc.el) - csStartOf(loc.el)) + '&coc=' + g + '&end';
}

/* the word at a point: #####<first caret>&#####<last caret>&#####FIN */
function getCarets(x, y) {
    try {
        var g = csPosAt(x - csOffsetX(), y), c, i, ns, ne, s, e, t, a, b;
        if (g < 0) {
            return 'nomatch';
        }
        c = csBuild();
        i = csNodeAt(g);
        ns = c.starts[i];
        ne = ns + c.nodes[i].data.length;
        t = c.text;
        s = g;
        e = g;
        if (csIsWordChar(t.charAt(g)) && !csIsIdeograph(t.charAt(g))) {
            while (s > ns && csIsWordChar(t.charAt(s - 1)) && !csIsIdeograph(t.charAt(s - 1))) {
                s--;
            }
            while (e + 1 < ne && csIsWordChar(t.charAt(e + 1)) && !csIsIdeograph(t.charAt(e + 1))) {
                e++;
            }
        }
        a = csCaretString(s);
        b = csCaretString(e);
        if (a === 'nomatch' || b === 'nomatch') {
            return 'nomatch';
        }
        return '#####' + a + '&#####' + b + '&#####FIN';
    } catch (err) {
        return 'nomatch';
    }
}

function getCaret(x, y) {
    try {
        return csCaretString(csPosAt(x - csOffsetX(), y));
    } catch (err) {
        return 'nomatch';
    }
}

function getCaretByIndexOffset(index, offset) {
    try {
        return csCaretString(csGlobal(index, offset));
    } catch (err) {
        return 'nomatch';
    }
}

/* [start, end) of a range whose end offset is excluded, in order */
function csSpan(si, so, ei, eo) {
    var a = csGlobal(si, so), b = csGlobal(ei, eo);
    if (a < 0 || b < 0) {
        return null;
    }
    return a <= b ? [a, b] : [b, a];
}

function getTextByUniqueIndexes(si, so, ei, eo) {
    try {
        var s = csSpan(si, so, ei, eo);
        return s ? csTrimSpaces(csSlice(s[0], s[1])) : '';
    } catch (err) {
        return '';
    }
}

/* line boxes of a range whose end offset is included */
function csHighlightRects(si, so, ei, eo) {
    var a = csGlobal(si, so), b = csGlobal(ei, eo);
    if (a < 0 || b < 0) {
        return [];
    }
    return a <= b ? csRectsOf(a, b + 1) : csRectsOf(b, a + 1);
}

function getRects(si, so, ei, eo) {
    try {
        return csRectString(csHighlightRects(si, so, ei, eo));
    } catch (err) {
        return '';
    }
}

function getRectsForTTS(si, so, ei, eo) {
    return getRects(si, so, ei, eo);
}

/* ---- the page's own selection and highlights drawn in the page ---- */

function saveSelectionByUniqueIndexes() {
    var s = window.getSelection(), r, gs, ge, a, b, rev = false;
    CS.sel = null;
    if (!s || !s.rangeCount) {
        return;
    }
    r = s.getRangeAt(0);
    gs = csGlobalOfPoint(r.startContainer, r.startOffset);
    ge = csGlobalOfPoint(r.endContainer, r.endOffset);
    if (ge < gs) {
        ge = gs;
    }
    a = csLocate(gs);
    b = csLocate(Math.max(gs, ge - 1));
    if (s.anchorNode && s.focusNode) {
        if (s.anchorNode === s.focusNode) {
            rev = s.anchorOffset > s.focusOffset;
        } else {
            rev = !!(s.anchorNode.compareDocumentPosition(s.focusNode) & 2);
        }
    }
    CS.sel = {si: a.index, so: a.offset, ei: b.index, eo: ge - csStartOf(b.el), reversed: rev};
}

function isSelectReversed() {
    return CS.sel && CS.sel.reversed ? 'true' : 'false';
}

function getStartIndex() {
    return CS.sel ? CS.sel.si : -1;
}

function getStartOffset() {
    return CS.sel ? CS.sel.so : -1;
}

function getEndIndex() {
    return CS.sel ? CS.sel.ei : -1;
}

function getEndOffset() {
    return CS.sel ? CS.sel.eo : -1;
}

function getSelectedText() {
    var s = window.getSelection();
    return s ? String(s.toString()) : '';
}

function createSelectionByUniqueIndexes(si, so, ei, eo) {
    var s = csSpan(si, so, ei, eo), r = s ? csRange(s[0], s[1]) : null, sel = window.getSelection();
    if (r && sel) {
        sel.removeAllRanges();
        sel.addRange(r);
    }
}

/* highlights are inserted directly; editing is not needed */
function setContentEditable() {
}

function setContentUneditable() {
}

function applyHighlightStyle() {
}

function highlightSelection2(color) {
    var s = window.getSelection(), r, gs, ge;
    if (!s || !s.rangeCount) {
        return;
    }
    r = s.getRangeAt(0);
    gs = csGlobalOfPoint(r.startContainer, r.startOffset);
    ge = csGlobalOfPoint(r.endContainer, r.endOffset);
    csMark(gs, ge, String(color || '') || '#fffc00');
    s.removeAllRanges();
}

function csMark(gs, ge, color) {
    var c = csBuild(), list = [], i, n, s, e, k, mid, span;
    if (ge <= gs || !c.nodes.length) {
        return;
    }
    for (i = csNodeAt(gs); i < c.nodes.length && c.starts[i] < ge; i++) {
        n = c.nodes[i];
        s = Math.max(gs - c.starts[i], 0);
        e = Math.min(ge - c.starts[i], n.data.length);
        if (e > s && /\S/.test(n.data.substring(s, e))) {
            list.push([n, s, e]);
        }
    }
    for (k = 0; k < list.length; k++) {
        n = list[k][0];
        if (list[k][2] < n.data.length) {
            n.splitText(list[k][2]);
        }
        mid = list[k][1] > 0 ? n.splitText(list[k][1]) : n;
        span = document.createElementNS(csXhtml, 'span');
        span.setAttribute('data-cs-mark', '1');
        span.setAttribute('style', 'background-color:' + color + ';');
        mid.parentNode.insertBefore(span, mid);
        span.appendChild(mid);
    }
    CS.dirty = true;
}

function changeElementColorById(id, color) {
    var e = document.getElementById(String(id));
    if (e) {
        CS.colors.push([e, e.style.color]);
        e.style.color = String(color);
    }
}

function restoreElementColor() {
    var p;
    while (CS.colors.length) {
        p = CS.colors.pop();
        p[0].style.color = p[1];
    }
}

/* ---- elements by unique index ---- */

function getNodeNameByUniqueIndex(i) {
    var e = csElement(i);
    return e ? e.nodeName : '';
}

function getNodeClassNameByUniqueIndex(i) {
    var e = csElement(i);
    return e ? (e.getAttribute('class') || '') : '';
}

function getNodeTextByUniqueIndex(i) {
    var e = csElement(i), s = '', n;
    if (e) {
        for (n = e.firstChild; n; n = n.nextSibling) {
            if (n.nodeType === 3) {
                s += n.data;
            }
        }
    }
    return s;
}

function getElementTextByUniqueIndex(i) {
    var e = csElement(i);
    return e ? csSlice(csStartOf(e), csEndOf(e)) : '';
}

function getElementTextLengthByUniqueIndex(i) {
    var e = csElement(i);
    return e ? csEndOf(e) - csStartOf(e) : 0;
}

function getElementDescriptionByUniqueIndex(i) {
    var e = csElement(i);
    if (!e) {
        return '';
    }
    return 'name=' + e.nodeName + '&id=' + (e.getAttribute('id') || '') + '&class=' + (e.getAttribute('class') || '')
        + '&length=' + getElementTextLengthByUniqueIndex(i) + '&end';
}

/* ---- text for speech and page information ---- */

/* firstOffset ASDFASDFASDF length ASDFASDFASDF text of the shown page */
function getTextInPage() {
    var b = csPageBounds();
    return b[0] + 'ASDFASDFASDF' + (b[1] - b[0]) + 'ASDFASDFASDF' + csSlice(b[0], b[1]);
}

function getTextInBody() {
    return csBuild().text;
}

function getPageDescription() {
    var b = csPageBounds();
    return csTrimSpaces(csSlice(b[0], b[1]));
}

/* ---- search ---- */

function csNormalized() {
    var c = csBuild(), t, low = [], orig = [], map = [], k, ch, lc, ws = false;
    if (c.normText !== null && c.normText !== undefined) {
        return c;
    }
    t = c.text;
    for (k = 0; k < t.length; k++) {
        ch = t.charAt(k);
        if (/\s/.test(ch)) {
            if (ws) {
                continue;
            }
            ws = true;
            ch = ' ';
        } else {
            ws = false;
        }
        lc = ch.toLowerCase();
        low.push(lc.length === 1 ? lc : ch);
        orig.push(ch);
        map.push(k);
    }
    c.normText = low.join('');
    c.normOrig = orig.join('');
    c.normMap = map;
    return c;
}

/* uniqueIndex#####startOffset#####endOffset#####pageIndex#####nodeName#####text, joined by ===== */
function csFind(key) {
    var c = csNormalized(), k = csTrimSpaces(String(key === undefined || key === null ? '' : key)), low = '', out = [], from = 0, p, j, ch, raw, rawEnd, loc, r, s0, s1, text;
    for (j = 0; j < k.length; j++) {
        ch = k.charAt(j).toLowerCase();
        low += ch.length === 1 ? ch : k.charAt(j);
    }
    if (!low) {
        return out;
    }
    while ((p = c.normText.indexOf(low, from)) >= 0) {
        raw = c.normMap[p];
        rawEnd = c.normMap[p + low.length - 1] + 1;
        loc = csLocate(raw);
        r = csCharRect(raw);
        s0 = Math.max(0, p - 20);
        s1 = Math.min(c.normOrig.length, p + low.length + 40);
        text = csTrimSpaces(c.normOrig.substring(s0, s1).replace(/["\\#=]/g, ' '));
        out.push(loc.index + '#####' + loc.offset + '#####' + (loc.offset + rawEnd - raw - 1) + '#####'
            + (r ? csPageOfRect(r) : NaN) + '#####' + loc.el.nodeName + '#####' + text);
        from = p + low.length;
    }
    return out;
}

function findAll(key) {
    try {
        var list = csFind(key);
        return list.length ? list.join('=====') + '=====end' : 'not_found';
    } catch (err) {
        return 'not_found';
    }
}

function findFirst(key) {
    try {
        CS.found = csFind(key);
    } catch (err) {
        CS.found = [];
    }
    CS.foundAt = 0;
    return findNext();
}

function findNext() {
    if (!CS.found || !CS.found.length) {
        return 'not_found';
    }
    if (CS.foundAt >= CS.found.length) {
        return 'end';
    }
    return CS.found[CS.foundAt++];
}

/* ---- events ---- */

function csOnClick(ev) {
    var a = csAnchor(ev.target), href, id, d;
    if (a) {
        href = csHref(a);
        if (/^\s*javascript:/i.test(href)) {
            return;
        }
        ev.preventDefault();
        id = csNoteId(a);
        if (id) {
            showFootnote(csEncodeId(id));
            return;
        }
        csSend('systemevent:link?href=' + href + '&time=' + Date.now());
        return;
    }
    if (CS.scroll && CS.laidOut) {
        d = window.devicePixelRatio || 1;
        csSend('systemevent:click?x=' + Math.round(ev.clientX * d) + '&y=' + Math.round(ev.clientY * d) + '&type=0&end');
    }
}

function csOnScroll() {
    if (!CS.scroll || !CS.laidOut) {
        return;
    }
    if (CS.scrollTimer) {
        clearTimeout(CS.scrollTimer);
    }
    CS.scrollTimer = setTimeout(csSendScroll, 100);
}

function csSendScroll() {
    var de = document.documentElement, ph = csPh(), top = window.scrollY, dh = de.scrollHeight;
    var n = Math.max(1, Math.ceil(dh / ph)), pos = dh > ph ? top / (dh - ph) : 0;
    var pi = Math.max(0, Math.min(n - 1, Math.round(top / ph)));
    csSend('systemevent:scroll?scrollTop=' + Math.round(top) + '&documentHeight=' + dh + '&numberOfPages=' + n
        + '&positionInChapter=' + pos + '&pageIndex=' + pi + '&end');
}

if (!CS.listening) {
    CS.listening = true;
    document.addEventListener('click', csOnClick, true);
    window.addEventListener('scroll', csOnScroll, false);
}
csBuild();
void 0;
