/*
 * Fetches an EPUB's container and package document over HTTP from the content server and fills in
 * the title, language, manifest, spine, cover and table of contents. parseXML must run first, with
 * fileName and host set; getChapterTitle, getCoverURL and parseMediaOverlay only read what it
 * stored. Every document goes through read, and each link is resolved against the URL of the
 * document that holds it. Because of that, spine fullPath values and table-of-contents URLs are
 * both absolute and can be compared as strings.
 */
package com.syrevan.epub;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An EPUB 2 or 3 book, read through the content server: its container, package document, spine,
 * table of contents (navigation document or NCX) and media-overlay documents.
 */
public class Book {
	/**
	 * Namespace of the epub:type and epub:textref attributes read from the navigation and SMIL
	 * documents.
	 */
	static final String OPS = "http://www.idpf.org/2007/ops";

	Context context;
	boolean directRead;
	/**
	 * Replaced by useDeviceIPAdress or setInternalServerIPAddress; parseXML puts it into every URL
	 * it builds.
	 */
	String host = "localhost";

	/** The book's file name under the server root, e.g. "book.epub"; the URLs' first segment. */
	public String fileName = "";
	public String baseDirectory = "";

	public String title = "";
	public String language = "";
	/** URL of the package document's folder, without a trailing '/'. */
	public String opfDir = "";
	public ArrayList<Item> manifest = new ArrayList<Item>();
	public ArrayList<ItemRef> spine = new ArrayList<ItemRef>();
	/**
	 * Items marked linear="no" are kept here, so indexes into spine count only linear items.
	 */
	public ArrayList<ItemRef> spineForLinearNo = new ArrayList<ItemRef>();
	public NavPoints navMap = new NavPoints();
	public boolean isRTL;
	/** Set when the package asks for vertical writing (primary-writing-mode), or for a
	 * right-to-left book in Japanese, Chinese or Korean. */
	public boolean isVerticalWriting;
	/**
	 * Set when a meta's generator content, or its name, starts with "sigil", case ignored.
	 */
	public boolean isSigil;
	public boolean isPubCoder;
	/** Page size of a fixed-layout book; the fixed-layout view fills these from the viewport. */
	public int fixedWidth;
	public int fixedHeight;
	public double fixedRatio;

	/**
	 * Stays null until parseXML finds a cover-image item or an EPUB 2 cover meta.
	 */
	private String coverURL;

	public Book(Context context, boolean directRead) {
		this.context = context;
		this.directRead = directRead;
	}

	/**
	 * Takes the first non-loopback IPv4 address in the order the interfaces are listed; if none is
	 * found, or the lookup throws, host is left as it was.
	 */
	public void useDeviceIPAdress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						host = address.getHostAddress();
						return;
					}
				}
			}
		} catch (Exception e) {
			// keeps localhost
		}
	}

	public void setInternalServerIPAddress(String address) {
		host = address;
	}

	/**
	 * Reads META-INF/container.xml and the package document from http://host:port/fileName/.
	 * Throws when either cannot be read or parsed.
	 */
	public void parseXML(int port) throws Exception {
		String root = new URI("http", null, host, port, "/" + fileName + "/", null, null).toString();
		Element rootfile = first(read(root + "META-INF/container.xml").getDocumentElement(), "rootfile");
		String opfURL = resolve(root, rootfile.getAttribute("full-path"));
		// For ".../book.epub/OEBPS/content.opf" this gives ".../book.epub/OEBPS".
		opfDir = opfURL.substring(0, opfURL.lastIndexOf('/'));
		Element pkg = read(opfURL).getDocumentElement();

		// Matches on local name in any namespace, so dc:title is found; the first one in document
		// order wins.
		Element node = first(pkg, "title");
		if (node != null) title = node.getTextContent().trim();
		node = first(pkg, "language");
		if (node != null) language = node.getTextContent().trim();

		HashMap<String, Item> items = new HashMap<String, Item>();
		// Items are keyed by id. With a duplicate id the later item replaces the earlier one in
		// the map, but both stay in manifest. When several items carry cover-image, the last one
		// sets coverURL.
		for (Element e : all(pkg, "item")) {
			Item item = new Item();
			item.identifier = e.getAttribute("id");
			item.href = e.getAttribute("href");
			item.properties = e.getAttribute("properties");
			item.mediaOverlay = e.getAttribute("media-overlay");
			manifest.add(item);
			items.put(item.identifier, item);
			if (hasWord(item.properties, "cover-image")) coverURL = resolve(opfURL, item.href);
		}

		String writingMode = "";
		for (Element meta : all(pkg, "meta")) {
			String name = meta.getAttribute("name");
			String content = meta.getAttribute("content");
			// For a generator meta the content names the tool; for any other meta the name itself
			// is checked.
			String tool = (name.equalsIgnoreCase("generator") ? content : name).toLowerCase();
			if (tool.startsWith("sigil")) isSigil = true;
			if (tool.startsWith("pubcoder")) isPubCoder = true;
			// The EPUB 2 cover meta is used only when no cover-image property was found, and only
			// if its content is a known item id.
			if (name.equals("cover") && coverURL == null && items.containsKey(content)) {
				coverURL = resolve(opfURL, items.get(content).href);
			}
			if (name.equals("primary-writing-mode")) writingMode = content;
		}

		Element spineElement = first(pkg, "spine");
		// A missing attribute reads as "", so isRTL is false unless the value is exactly "rtl".
		isRTL = spineElement.getAttribute("page-progression-direction").equals("rtl");
		String lang = language.toLowerCase();
		// For example, a right-to-left book with language "ja-JP" counts as vertical even without
		// a primary-writing-mode meta.
		isVerticalWriting = writingMode.startsWith("vertical")
				|| (isRTL && (lang.startsWith("ja") || lang.startsWith("zh") || lang.startsWith("ko")));

		for (Element e : all(spineElement, "itemref")) {
			Item item = items.get(e.getAttribute("idref"));
			ItemRef ref = new ItemRef();
			ref.href = item.href;
			ref.fullPath = resolve(opfURL, item.href);
			// The media-overlay attribute holds the id of the SMIL item, so it is looked up in the
			// same map.
			Item smil = items.get(item.mediaOverlay);
			ref.hasMediaOverlay = smil != null;
			if (smil != null) ref.mediaOverlayURL = resolve(opfURL, smil.href);
			// Only the exact value "no" diverts the item; any other value, or none, keeps it in
			// spine.
			if (e.getAttribute("linear").equals("no")) spineForLinearNo.add(ref);
			else spine.add(ref);
		}

		Item nav = null;
		// If several items carry the nav property, the last one is used.
		for (Item item : manifest) {
			if (hasWord(item.properties, "nav")) nav = item;
		}
		if (nav != null) {
			String navURL = resolve(opfURL, nav.href);
			for (Element e : all(read(navURL).getDocumentElement(), "nav")) {
				// Only the first nav whose epub:type includes toc is read. Its a elements are
				// taken in document order, so nested lists are flattened into one level.
				if (!hasWord(e.getAttributeNS(OPS, "type"), "toc")) continue;
				for (Element a : all(e, "a")) {
					addNavPoint(a.getTextContent(), resolve(navURL, a.getAttribute("href")));
				}
				break;
			}
		} else if (items.containsKey(spineElement.getAttribute("toc"))) {
			String ncxURL = resolve(opfURL, items.get(spineElement.getAttribute("toc")).href);
			// Nested navPoints are included, flattened in document order; a missing label gives
			// "".
			for (Element np : all(read(ncxURL).getDocumentElement(), "navPoint")) {
				Element label = child(child(np, "navLabel"), "text");
				Element content = child(np, "content");
				addNavPoint(label == null ? "" : label.getTextContent(),
						resolve(ncxURL, content.getAttribute("src")));
			}
		}
	}

	/** The title of the first table-of-contents entry that points at the spine item, or "". */
	public String getChapterTitle(int index) {
		// The first matching entry wins, so a chapter with several entries shows the first title.
		for (NavPoint np : navMap.navPoints) {
			if (np.chapterIndex == index) return np.text;
		}
		return "";
	}

	/** The full URL of the cover image, or null when the book names none. */
	public String getCoverURL() {
		return coverURL;
	}

	/**
	 * Reads the chapter's SMIL document into a Sequence (its body) whose children are Sequences
	 * and Parallels. Throws when the document cannot be read.
	 */
	public Sequence parseMediaOverlay(ItemRef itemRef) throws Exception {
		String smilURL = itemRef.mediaOverlayURL;
		Element body = first(read(smilURL).getDocumentElement(), "body");
		// The chapter index is -1 for an item that is not in spine, such as a linear="no" item.
		// The one-element array is shared through the recursion, so parallelIndex numbers every
		// par from 0 in document order, across nested seqs.
		return makeSequence(body, smilURL, spine.indexOf(itemRef), new int[1]);
	}

	private Sequence makeSequence(Element element, String smilURL, int chapterIndex, int[] count) throws Exception {
		Sequence seq = new Sequence();
		seq.identifier = element.getAttribute("id");
		seq.type = element.getAttributeNS(OPS, "type");
		seq.textReference = element.getAttributeNS(OPS, "textref");
		// Only direct children are walked; elements other than seq and par are skipped.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			if (e.getLocalName().equals("seq")) {
				seq.add(makeSequence(e, smilURL, chapterIndex, count));
			} else if (e.getLocalName().equals("par")) {
				Parallel par = new Parallel();
				par.identifier = e.getAttribute("id");
				par.chapterIndex = chapterIndex;
				par.parallelIndex = count[0]++;
				Element text = child(e, "text");
				if (text != null) {
					par.text.identifier = text.getAttribute("id");
					par.text.source = text.getAttribute("src");
					int hash = par.text.source.indexOf('#');
					// For "ch1.xhtml#p3" hash becomes "p3".
					if (hash != -1) par.hash = par.text.source.substring(hash + 1);
				}
				Element audio = child(e, "audio");
				if (audio != null) {
					par.audio.identifier = audio.getAttribute("id");
					par.audio.source = audio.getAttribute("src");
					par.audio.fullPath = resolve(smilURL, par.audio.source);
					// clipBegin defaults to "0" when absent; an absent clipEnd reads as "".
					par.audio.clipBegin = audio.hasAttribute("clipBegin") ? audio.getAttribute("clipBegin") : "0";
					par.audio.clipEnd = audio.getAttribute("clipEnd");
					par.audio.calc();
				}
				seq.add(par);
			}
		}
		return seq;
	}

	private void addNavPoint(String label, String url) {
		NavPoint np = new NavPoint();
		// Whitespace runs collapse, so "  Chapter\n  One " becomes "Chapter One".
		np.text = label.trim().replaceAll("\\s+", " ");
		int hash = url.indexOf('#');
		if (hash != -1) {
			np.hashLocation = url.substring(hash + 1);
			url = url.substring(0, hash);
		}
		// Matches the URL without its fragment against spine fullPath; if no spine item matches,
		// chapterIndex keeps its initial value.
		for (int i = 0; i < spine.size(); i++) {
			if (spine.get(i).fullPath.equals(url)) {
				np.chapterIndex = i;
				break;
			}
		}
		navMap.navPoints.add(np);
	}

	/** Fetches and parses an XML document; external DTDs are not loaded. */
	private static Document read(String url) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			// The URL is passed as the system id, so relative references inside the document
			// resolve against it. The connection is disconnected even when parsing throws.
			return builder.parse(in, url);
		} finally {
			connection.disconnect();
		}
	}

	private static String resolve(String base, String href) throws Exception {
		// "Text/ch1.xhtml" against ".../OEBPS/content.opf" gives ".../OEBPS/Text/ch1.xhtml".
		return new URL(new URL(base), href).toString();
	}

	private static boolean hasWord(String list, String word) {
		// Padding with spaces matches whole words, so "nav" is found in "nav scripted" but not in
		// "navigation".
		return (" " + list + " ").contains(" " + word + " ");
	}

	/** Descendant elements with that local name, in document order, in any namespace. */
	private static ArrayList<Element> all(Element parent, String localName) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}

	private static Element first(Element parent, String localName) {
		ArrayList<Element> list = all(parent, localName);
		// Returns null when there is no such element, and callers check for that.
		return list.isEmpty() ? null : list.get(0);
	}

	private static Element child(Element parent, String localName) {
		// A null parent gives null, so calls can chain, as in child(child(np, "navLabel"),
		// "text").
		if (parent == null) return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
		}
		return null;
	}
}
