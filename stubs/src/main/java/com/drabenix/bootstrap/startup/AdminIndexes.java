// Stand-in server (the host's XML database): word lists, the indexes on native collections' nodes, full-text indexes.
package com.drabenix.bootstrap.startup;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.streams.Steps;

/**
 * Word lists (root:create-word-list, root:list-word-lists: tig:word-index elements), the index of a node of a native
 * collection (create-index-by-id, create-word-index-by-id, drop-index-by-id in a native data source's namespace) and
 * a collection's full-text index (namespace xdms:data-sources:tlx:root:fulltext). Indexes are recorded and reported
 * back (read-collection's storage annotations, has-index, the full-text attributes); they make nothing faster. A
 * collection's indexes are kept with its structure (AdminDocuments), so they follow it when it is renamed and go
 * when it is dropped.
 */
final class AdminIndexes extends Area {
    static final String FULLTEXT = "xdms:data-sources:tlx:root:fulltext";
    /** The languages a full-text index can be made for. */
    static final List<String> LANGUAGES = Arrays.asList("english", "french", "german", "italian", "spanish");

    /** A node's index: type Value, Canonical or Word (with the word list's name). */
    static final class Index {
        final String type;
        final String wordList;

        Index(String type, String wordList) {
            this.type = type;
            this.wordList = wordList;
        }
    }

    /** A collection's full-text index. */
    static final class FullText {
        final String language;
        final boolean stemming;
        final long minWordLength;

        FullText(String language, boolean stemming, long minWordLength) {
            this.language = language;
            this.stemming = stemming;
            this.minWordLength = minWordLength;
        }
    }

    /** Word lists by name: their tig:word-index elements. */
    final Map<String, XdmNode> wordLists = new LinkedHashMap<>();
    /** Node indexes by collection (its structure), then node number. */
    final Map<AdminDocuments.Structure, Map<Integer, Index>> indexes = new WeakHashMap<>();
    /** Full-text indexes by collection (its structure). */
    final Map<AdminDocuments.Structure, FullText> fullText = new WeakHashMap<>();

    void reset() {
        wordLists.clear();
        indexes.clear();
        fullText.clear();
    }

    void define() {
        // root:create-word-list($word-index): a word-index element (any namespace), kept as tig:word-index
        define(ROOT, "create-word-list", 1, 1, a -> {
            XdmNode n = node(a[0]);
            if (n != null && n.getNodeKind() == XdmNodeKind.DOCUMENT) {
                n = child(n, null);
            }
            if (n == null || !n.getNodeName().getLocalName().equals("word-index")) {
                throw error("A word list must be a word-index element");
            }
            XdmNode name = child(n, "name");
            String id = name == null ? "" : name.getStringValue().trim();
            if (id.isEmpty() || wordLists.containsKey(id)) {
                throw error("Cannot create word list '" + id + "'");
            }
            StringBuilder x = new StringBuilder();
            tig(n, x, true);
            wordLists.put(id, child(xml(x.toString()), null));
            return null;
        });
        define(ROOT, "list-word-lists", 0, 0, a -> {
            StringBuilder x = new StringBuilder("<tig:word-lists xmlns:tig='" + TIG + "'>");
            for (XdmNode w : wordLists.values()) {
                x.append(serialize(w));
            }
            return child(xml(x.append("</tig:word-lists>").toString()), null);
        });

        define(FULLTEXT, "has-index", 1, 1, a -> {
            String[] p = Store.path(str(a[0]));
            Store.Collection c = p.length == 2 ? store().collections.get(p[0] + "/" + p[1]) : null;
            return c != null && fullText.containsKey(structure(c));
        });
        // tlxft:create-index($uri, $language, $with-stemming, $min-word-length)
        define(FULLTEXT, "create-index", 4, 4, a -> {
            Store.Collection c = AdminDocuments.collection(str(a[0]));
            String language = str(a[1]);
            if (language == null || !LANGUAGES.contains(language.toLowerCase())) {
                throw error("No full-text language '" + language + "'");
            }
            if (fullText.containsKey(structure(c))) {
                throw error("Collection " + c.uri() + " already has a full-text index");
            }
            fullText.put(structure(c), new FullText(language, bool(a[2]), num(a[3], 1)));
            return null;
        });
        define(FULLTEXT, "drop-index", 1, 1, a -> {
            Store.Collection c = AdminDocuments.collection(str(a[0]));
            if (fullText.remove(structure(c)) == null) {
                throw error("Collection " + c.uri() + " has no full-text index");
            }
            return null;
        });
        // tlxft:index-attributes($uri): the attributes of the collection's full-text index
        define(FULLTEXT, "index-attributes", 1, 1, a -> {
            Store.Collection c = AdminDocuments.collection(str(a[0]));
            FullText f = fullText.get(structure(c));
            if (f == null) {
                throw error("Collection " + c.uri() + " has no full-text index");
            }
            return child(xml("<index language='" + esc(f.language) + "' stemming='" + f.stemming + "' min-word-length='"
                + f.minWordLength + "'/>"), null).select(Steps.attribute()).asXdmValue();
        });
        // tlxft:list-languages(): attributes lang="…"
        define(FULLTEXT, "list-languages", 0, 0, a -> {
            StringBuilder x = new StringBuilder("<languages>");
            for (String l : LANGUAGES) {
                x.append("<language lang='").append(l).append("'/>");
            }
            return xml(x.append("</languages>").toString()).select(Steps.descendant("language")
                .then(Steps.attribute("lang"))).asXdmValue();
        });
    }

    /** Defines the index functions in a native data source's namespace (URI = its name); its area calls this. */
    static void defineIndexFunctions(String dataSource) {
        // create-index-by-id($uri, $node as xs:int, $canonical as xs:boolean)
        define(dataSource, "create-index-by-id", 3, 3, a -> {
            setIndex(dataSource, str(a[0]), a[1], new Index(bool(a[2]) ? "Canonical" : "Value", null));
            return null;
        });
        // create-word-index-by-id($uri, $node as xs:int, $word-list)
        define(dataSource, "create-word-index-by-id", 3, 3, a -> {
            String wordList = str(a[2]);
            if (wordList == null || !TigerLogic.area(AdminIndexes.class).wordLists.containsKey(wordList)) {
                throw error("No word list '" + wordList + "'");
            }
            setIndex(dataSource, str(a[0]), a[1], new Index("Word", wordList));
            return null;
        });
        define(dataSource, "drop-index-by-id", 2, 2, a -> {
            setIndex(dataSource, str(a[0]), a[1], null);
            return null;
        });
    }

    /** Sets (or, with null, drops) the index of a native node of a collection made on the data source. */
    private static void setIndex(String dataSource, String uri, XdmValue node, Index index) throws Exception {
        AdminDataSources.DataSource d = TigerLogic.area(AdminDataSources.class).dataSources.get(dataSource);
        if (d == null || !d.adapter.equals(AdminDataSources.NATIVE)) {
            throw error("No native data source '" + dataSource + "'");
        }
        Store.Collection c = AdminDocuments.collection(uri);
        if (!dataSource.equals(c.datasource)) {
            throw error("Collection " + c.uri() + " is not on data source '" + dataSource + "'");
        }
        int number = (int) num(node, -1);
        boolean found = false;
        for (AdminDocuments.Node n : structure(c).nodes) {
            found |= n.number == number && n.annotation == null;
        }
        if (!found) {
            throw error("Collection " + c.uri() + " has no node " + number);
        }
        Map<Integer, Index> nodes = TigerLogic.area(AdminIndexes.class).indexes.computeIfAbsent(structure(c),
            k -> new LinkedHashMap<>());
        if (index != null) {
            nodes.put(number, index);
        } else if (nodes.remove(number) == null) {
            throw error("Node " + number + " of " + c.uri() + " has no index");
        }
    }

    /**
     * The storage annotation of a node of a native collection (read-collection's node definitions): whether it is
     * indexed, the index type (None, Value, Canonical, Word), the word list of a word index, the index status (1 =
     * built, 0 = none).
     */
    String storageAnnotation(Store.Collection c, int number) {
        Map<Integer, Index> nodes = indexes.get(structure(c));
        Index index = nodes == null ? null : nodes.get(number);
        return "<storage-annotation xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
            + " xsi:type='java:com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation' indexed='" + (index != null)
            + "' index-type='" + (index == null ? "None" : index.type) + "'>"
            + (index != null && index.wordList != null ? "<wordlist-document-name>" + esc(index.wordList)
                + "</wordlist-document-name>" : "")
            + "<index-status type='" + (index == null ? 0 : 1) + "'/></storage-annotation>";
    }

    // ---- helpers ----

    /** The collection's structure (AdminDocuments keeps it under the collection's current name). */
    private static AdminDocuments.Structure structure(Store.Collection c) {
        return TigerLogic.area(AdminDocuments.class).structure(c);
    }

    /** The first child element (with this local name, or any). */
    private static XdmNode child(XdmNode n, String local) {
        for (XdmNode c : n.children()) {
            if (c.getNodeKind() == XdmNodeKind.ELEMENT && (local == null || c.getNodeName().getLocalName().equals(local))) {
                return c;
            }
        }
        return null;
    }

    /**
     * Writes an element with every element of it in the tig namespace (attributes and text as they are); the top one
     * is marked xml:space='preserve', so that a space among the punctuation reads back as a space.
     */
    private static void tig(XdmNode n, StringBuilder x, boolean top) {
        String name = "tig:" + n.getNodeName().getLocalName();
        x.append('<').append(name).append(top ? " xmlns:tig='" + TIG + "' xml:space='preserve'" : "");
        for (java.util.Iterator<XdmNode> i = n.axisIterator(Axis.ATTRIBUTE); i.hasNext(); ) {
            XdmNode att = i.next();
            if (att.getNodeName().getNamespaceUri().toString().isEmpty()) {
                x.append(' ').append(att.getNodeName().getLocalName()).append("='").append(esc(att.getStringValue()))
                    .append('\'');
            }
        }
        x.append('>');
        for (XdmNode c : n.children()) {
            if (c.getNodeKind() == XdmNodeKind.ELEMENT) {
                tig(c, x, false);
            } else if (c.getNodeKind() == XdmNodeKind.TEXT) {
                x.append(esc(c.getStringValue()));
            }
        }
        x.append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }
}
