// Stand-in for the HTML template engine library that the app ships under obfuscated and plain names
// (c.a.a.b_2, html.template.engine, template.engine.core and template.engine.html HtmlTemplate): no
// registry serves it, so this one class is written from its callers.
package template.engine.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills an HTML page that holds variables written as {name} and named blocks enclosed in
 * &lt;!-- BEGIN: name --&gt; ... &lt;!-- END: name --&gt;. Blocks nest and are addressed by their path
 * ("quickfacts.phone" is the block phone inside the block quickfacts). A block shows up in the output
 * only once it has been parsed; each parse appends the block again, filled with the variables at that
 * moment and with the sub-blocks parsed since its last parse. Variables that were not assigned render
 * as empty text.
 */
public class HtmlTemplate {

    private static final Pattern BLOCK_TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w.\\-]+)\\s*-->");
    private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.\\-]+)\\}", Pattern.UNICODE_CHARACTER_CLASS);

    private static class Block {
        final String path;
        final List<Object> parts = new ArrayList<Object>();
        final StringBuilder parsed = new StringBuilder();

        Block(String path) {
            this.path = path;
        }
    }

    private final Block root = new Block("");
    private final Map<String, Block> blocks = new HashMap<String, Block>();
    private final Map<String, String> variables = new HashMap<String, String>();

    public HtmlTemplate(String source) {
        List<Block> open = new ArrayList<Block>();
        open.add(root);
        Matcher m = BLOCK_TAG.matcher(source);
        int last = 0;
        while (m.find()) {
            Block current = open.get(open.size() - 1);
            addText(current, source.substring(last, m.start()));
            last = m.end();
            String name = m.group(2);
            if ("BEGIN".equals(m.group(1))) {
                Block child = new Block(current == root ? name : current.path + "." + name);
                current.parts.add(child);
                blocks.put(child.path, child);
                open.add(child);
            } else if (current != root && (current.path.equals(name) || current.path.endsWith("." + name))) {
                open.remove(open.size() - 1);
            } else {
                throw new IllegalArgumentException("END: " + name + " does not close " + current.path);
            }
        }
        if (open.size() > 1) {
            throw new IllegalArgumentException("Block " + open.get(open.size() - 1).path + " is not closed");
        }
        addText(root, source.substring(last));
    }

    private static void addText(Block block, String text) {
        if (text.length() > 0) {
            block.parts.add(text);
        }
    }

    /** Sets the variable {name}; null clears it. */
    public void assign(String name, String value) {
        if (value == null) {
            variables.remove(name);
        } else {
            variables.put(name, value);
        }
    }

    public void setValue(String name, String value) {
        assign(name, value);
    }

    public void put(String name, String value) {
        assign(name, value);
    }

    /**
     * Appends the block at the given path, filled with the current variables, to its output and starts
     * its sub-blocks afresh. A path that the page does not hold is ignored, so a page may leave out a
     * block that it does not show.
     */
    public void parse(String blockPath) {
        Block block = blocks.get(blockPath);
        if (block == null) {
            return;
        }
        block.parsed.append(fill(block));
        for (Object part : block.parts) {
            if (part instanceof Block) {
                ((Block) part).parsed.setLength(0);
            }
        }
    }

    public void showBlock(String blockPath) {
        parse(blockPath);
    }

    /** The whole page: its text with the variables filled in and each block as often as it was parsed. */
    public String out() {
        return fill(root);
    }

    public String render() {
        return out();
    }

    private String fill(Block block) {
        StringBuilder out = new StringBuilder();
        for (Object part : block.parts) {
            if (part instanceof Block) {
                out.append(((Block) part).parsed);
            } else {
                Matcher m = VARIABLE.matcher((String) part);
                int last = 0;
                while (m.find()) {
                    out.append((String) part, last, m.start());
                    String value = variables.get(m.group(1));
                    if (value != null) {
                        out.append(value);
                    }
                    last = m.end();
                }
                out.append((String) part, last, ((String) part).length());
            }
        }
        return out.toString();
    }
}
