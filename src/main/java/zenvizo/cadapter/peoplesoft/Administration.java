/*
 * Serves the adapter servlet's admin pages under /webadmin/<language>/ and edits its node, channel
 * and message lists from those pages. doGet reads the language segment, picks a ResourceBundle for
 * it and hands the next segment to the nodes, channels, messages or unknown handler, or serves the
 * template file as it is. Each handler applies REMOVE, CREATE or MODIFY through the
 * AdapterServlet, saves the result with updateConfig into the servlet's init parameters in
 * WEB-INF/web.xml, and redraws the list page. Templates are read from the class path and split at
 * a $E marker for error text and at $P markers for values. The error field is reset by each doGet
 * and read afterwards through getError.
 */
package zenvizo.cadapter.peoplesoft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;
import zenvizo.util.URLParser;

public class  Administration
{
    /**
     * Characters that checkParameters rejects in node names, class names, channel names, message
     * names and service names. For example "my node" fails because it contains a space.
     */
    static final char[] forbid = {' ',  '$',  '#',  '&',  '^',  '%',  '@',  '~',  '\'', '<',  '>',  '?', '*'};
    /**
     * Prefix of every page path built here; the language code and page name follow it, as in
     * "/webadmin/en/nodes.html".
     */
    static final String ADMIN = "/webadmin/";

    /**
     * Holds the node, channel and message collections that the handlers read and change, and gives
     * the servlet context used to locate web.xml and the unknown-message directory.
     */
    AdapterServlet   adapter;

    /**
     * ResourceBundle per language code, filled lazily by doGet while it holds this map's monitor.
     */
    HashMap          localized;
    /**
     * Template bytes by path. getCachedFile uses it only when useCache is set, and the purge page
     * empties it.
     */
    HashMap          cache;
    /**
     * Monitor used only by updateConfig, so that two saves cannot interleave their read and
     * rewrite of web.xml.
     */
    Object           saveLock;
    /**
     * Outcome of the last doGet: 0 when a page was produced, 404 when the result was null or the
     * path was rejected.
     */
    int              error = 0;
    /**
     * While false, getCachedFile reads every template from the class path on each call.
     */
    boolean    useCache = false;

    Administration(AdapterServlet a)
    {
        adapter   = a;
        // A private object serves as the save lock, so other code that locks the adapter or this
        // instance cannot block saves.
        saveLock  = new Object();
        localized = new HashMap();
        cache     = new HashMap();
    }
    /**
     * Returns the page bytes, or null with error set to 404. For "/webadmin/en/nodes.html" the
     * tokens are "webadmin", "en" and "nodes.html", which selects the nodes handler with the
     * English bundle.
     */
    byte[] doGet(String path, HttpServletRequest req, HttpServletResponse answer) throws java.io.IOException, ServletException
    {
        // error is an instance field, so it must be reset on each call or a 404 from an earlier
        // request would stay in place.
        error = 0;
        Locale locale = req.getLocale();
        byte[] response = null;

        // Check first level
        if (!path.startsWith(ADMIN))
            error = 404;

        // Get all files that don't require dynamic content
        String loc = locale.getLanguage();
        // Any path ending in index.html is served straight from the templates, before the language
        // segment is read or a bundle is loaded.
        if (path.endsWith("/index.html"))
        {
            response = getCachedFile(path);

            if (response == null)
                error = 404;
            return response;
        }

        // Look for localized generated page
        StringTokenizer tok = new StringTokenizer(path, "/");
        // Drops the first segment without comparing it. The prefix test above only records 404 and
        // does not stop processing.
        tok.nextToken();   // "webadmin"

        // Check if dynamic page
        if (!tok.hasMoreElements())
            return "<HTML><HEAD><TITLE>ZENVIZO PeopleSoft Application Messaging Gateway </TITLE></HEAD><BODY> <H1>Zenvizo PeopleSoft 8.14 Application Messaging Gateway</H1> </BODY></HTML>".getBytes();

        // The second segment is used both as the bundle's language and as the directory of every
        // template path built later, so "/webadmin/de/..." reads templates under webadmin/de.
        loc = tok.nextToken();   // Supposed to be language

        // A null rb is tolerated later: getString logs it and falls back to the key itself.
        ResourceBundle rb = null;

        // Under the map's lock each language code loads its bundle once and later requests reuse
        // it.
        synchronized (localized)
        {
            rb = (ResourceBundle) localized.get(loc);
            if (rb == null)
            {
                rb = ResourceBundle.getBundle("zenvizo.cadapter.peoplesoft.Messages",new Locale(loc, ""));
                if (rb != null)
                    localized.put(loc, rb);
                else
                {
                    // English is the fallback bundle and is cached under "en" like any other
                    // language.
                    rb = (ResourceBundle) localized.get("en");
                    if (rb == null)
                    {
                        rb = ResourceBundle.getBundle("zenvizo.cadapter.peoplesoft.Messages",new Locale("en", ""));
                        localized.put("en", rb);
                    }
                }
            }
        }

        // A path that stops at the language, such as "/webadmin/en", gets the same fixed banner
        // page as "/webadmin".
        if (!tok.hasMoreElements())
            return "<HTML><HEAD><TITLE>ZENVIZO PeopleSoft Application Messaging Gateway </TITLE></HEAD><BODY> <H1>Zenvizo PeopleSoft 8.14 Application Messaging Gateway</H1> </BODY></HTML>".getBytes();

        // The third segment picks the handler. The table names are matched with startsWith, so
        // both "nodes" and "nodes.html" reach nodes(), while the three edit forms must match
        // exactly and get an empty form.
        String target = tok.nextToken();    // This is the table name or local file

        // The branches are tested in order, so a segment beginning with "nodes" never reaches the
        // later exact-name checks.
        if (target.startsWith("nodes"))
            response = nodes(path, req, loc, rb);

        else
        if (target.startsWith("channels"))
            response = channels(path, req, loc, rb);

        else
        if (target.startsWith("messages"))
            response = messages(path, req, loc, rb);

        else
        if (target.startsWith("unknown"))
            response = unknown(path, req, answer, loc, rb);

        else
        if (target.equals("nodeedit.html"))
            response = formatEditNode(null, null, null, null, loc);

        else
        if (target.equals("channeledit.html"))
            response = formatEditChannel(null, null, loc);

        else
        if (target.equals("messageedit.html"))
            response = formatEditMessage(null, null, null, loc);

        else
        if (target.equals("purge"))
        {
            // Purge empties the template cache under its lock and then shows the language's index
            // page, which is read again from the class path.
            synchronized (cache)
            {
                cache.clear();
            }
            StringBuffer sb = new StringBuffer(ADMIN);
            sb.append(loc).append("/index.html");
            response = getCachedFile(sb.toString());
        }
        else
            response = getCachedFile(path);

        // A null from any branch, such as a missing template, an unknown action or an unknown
        // file, is reported as 404.
        if (response == null)
            error = 404;
        return response;
    }
    // Get nodes  nodes.html
    byte[] nodes(String path, HttpServletRequest req, String loc, ResourceBundle rb)
    {
        // Stays null when ACTION is neither empty, REMOVE, MODIFY nor CREATE, and doGet then
        // reports 404.
        byte[] response = null;
        String action = req.getParameter("ACTION");
        if (action == null)
            action = "";

        // With no ACTION the node list is shown for the requested path.
        if (action.length() == 0)
            return formatNodesPage(path, null);

        // REMOVE takes the trimmed NODE value. When the parameter is absent, removed stays false
        // and the "no such node" text is shown.
        if (action.equals("REMOVE"))
        {
            String node = req.getParameter("NODE");
            boolean removed = false;

            if (node != null)
            {
                node = node.trim();
                removed = adapter.removeNode(node);
            }

            // After any action the list is redrawn from the language's nodes.html, not from the
            // request path.
            StringBuffer sb = new StringBuffer(ADMIN);
            sb.append(loc).append("/nodes.html");

            if (removed)
            {
                // A successful save gives a null message, so no text goes in at $E. A failed save
                // shows the localized not-saved text while the node stays removed in memory.
                String saved = updateConfig() ? null : getString(rb, "adm.not-saved");
                return formatNodesPage(sb.toString(), saved);
            }
            else
                return formatNodesPage(sb.toString(), getString(rb, "adm.node-no-such") + escapeHtml(node));
        }
        else
        if (action.equals("MODIFY") || action.equals("CREATE"))
        {
            // Values are trimmed before they are checked and stored, so " a " and "a" name the
            // same node.
            String node  = req.getParameter("NODE").trim();
            String url   = req.getParameter("URL").trim();
            String cl    = req.getParameter("CLASS").trim();
            // checkParameters returns null when all values pass. Otherwise the edit form comes
            // back with the entered values and the first problem found.
            String temp = checkParameters(node, url, cl, rb);

            if (temp != null)
                return formatEditNode(node, url, cl, temp, loc);

            if ("CREATE".equals(action))
            {   //Create new
                // addNode returns false when the name is already present, and the form then shows
                // the exists message.
                if (!adapter.addNode(node, url, cl))   // Already exists in list!
                    return formatEditNode(node, url, cl, getString(rb, "adm.node-exists") + escapeHtml(node), loc);
            }
            else
            if ("MODIFY".equals(action))
            {
                // OLD is removed before the add, so renaming works, and so does keeping the same
                // name. Like CREATE, a rename refuses a name that already exists.
                String old  = req.getParameter("OLD");
                if (old != null)
                {
                    old = old.trim();
                    if (!old.equals(node) && adapter.getNodes().containsKey(node))   // Already exists in list!
                        return formatEditNode(node, url, cl, getString(rb, "adm.node-exists") + escapeHtml(node), loc);
                    // An empty OLD skips the removal, and the add below then runs as for a new
                    // entry.
                    if (old.length() > 0)
                        adapter.removeNode(old);
                }

                // The return value of addNode is not checked here, because the duplicate case was
                // already handled above.
                adapter.addNode(node, url, cl);
            }
            else
            {
                error = 404;
                return null;
            }

            // The save runs after the in-memory change, so a failed write leaves the change active
            // but shows the not-saved text.
            String saved = updateConfig() ? null : getString(rb, "adm.not-saved");

            StringBuffer sb = new StringBuffer(ADMIN);
            sb.append(loc).append("/nodes.html");
            return formatNodesPage(sb.toString(), saved);
        }
        return response;
    }
    /**
     * Draws the node list from a template whose row block sits between an HTML comment holding '{'
     * and one holding '}' after $E. For "A$EB<!--{-->R<!--}-->C" the head is "A", err goes after
     * it, headEnd is "B", the row is "B<!--{-->R<!--}-->" and the foot is "C". The character just
     * before "<!--" therefore both ends the head and starts every row.
     */
    byte[] formatNodesPage(String path, String err )
    {
        byte[] temp = getCachedFile(path);
        if (temp == null)
            return null;

        String template = new String(temp);

        int ep    = template.indexOf("$E");
        String headStart = template.substring(0, ep);
        ep+=2;
        int start = template.indexOf('{', ep);
        // Steps back to one character before the "<!--" that opens the row block. That is why
        // start+1 ends headEnd and start begins the row.
        start = template.lastIndexOf("<!--",start)-1;
        int stop  = template.indexOf('}', start);
        // stop points just past the "-->" that closes the '}' comment, so the closing marker
        // belongs to each repeated row.
        stop      = template.indexOf("-->", stop)+3;
        String headEnd   = template.substring(ep,start+1);
        String foot      = template.substring(stop);

        String line = template.substring(start,stop);
        String []split = new String[8];
        int off = 0;
        // The row must contain seven $P markers, which give eight pieces. With fewer markers
        // indexOf returns -1 and substring throws.
        for (int i = 0; i < 7; i++)
        {
            int pp = line.indexOf("$P", off);
            split[i] = line.substring(off, pp);
            off = pp+2;
        }
        split[7] = line.substring(off);

        StringBuffer page = new StringBuffer(headStart);
        if (err != null)
            page.append(err);

        page.append(headEnd);

        // Rows appear in the iteration order of the adapter's node map.
        Map nodes = adapter.getNodes();
        Iterator it = nodes.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry ent = (Map.Entry) it.next();
            String node = (String) ent.getKey();
            AdapterServlet.Node nd     = (AdapterServlet.Node) ent.getValue();
            String url = nd.url.toString();

            // The markers are filled in the order name, URL, class, name, URL, class, name. The
            // eighth piece follows the last value.
            for (int i = 0; i < 8; i++)
            {
                page.append(split[i]);
                switch(i)
                {
                    case 0 :
                        page.append(escapeHtml(node));  break;
                    case 1 :
                        page.append(escapeHtml(url));  break;
                    case 2 :
                        page.append(escapeHtml(nd.integrationClass));  break;
                    case 3 :
                        page.append(escapeHtml(node));  break;
                    case 4 :
                        page.append(escapeHtml(url));  break;

                    case 5 :
                        page.append(escapeHtml(nd.integrationClass));  break;
                    case 6 :
                        page.append(escapeHtml(node));  break;
                }
            }
        }

        page.append(foot);
        return page.toString().getBytes();
    }
    /**
     * Draws the node edit form: text before $E, then err, then the text after $E with three $P
     * markers replaced by node, URL and class. doGet calls it with all nulls for the blank form.
     */
    byte[] formatEditNode(String node, String url, String cl, String err, String loc)
    {
        StringBuffer sb = new StringBuffer(ADMIN);
        sb.append(loc).append("/nodeedit.html");

        byte[] temp = getCachedFile(sb.toString());
        if (temp == null)
            return null;

        // Missing values keep the template placeholder
        if (node == null)
            node = "$P";
        if (url == null)
            url  = "$P";
        if (cl == null)
            cl   = "$P";

        String template = new String(temp);

        int ep    = template.indexOf("$E");
        String start = template.substring(0, ep);
        ep+=2;
        String []split = new String[4];

        // Markers are searched only after $E, so a $P in the head is left alone.
        int off = ep;
        for (int i = 0; i < 3; i++)
        {
            int pp = template.indexOf("$P", off);
            split[i] = template.substring(off, pp);
            off = pp+2;
        }
        // Everything after the third marker, including any further $P, is copied as it is.
        split[3] = template.substring(off);

        StringBuffer page = new StringBuffer(start);
        if (err != null)
            page.append(err);

        for (int i = 0; i < 4; i++)
        {
            page.append(split[i]);
            switch(i)
            {
                case 0 :
                    page.append(escapeHtml(node));  break;
                case 1 :
                    page.append(escapeHtml(url));  break;
                case 2 :
                    page.append(escapeHtml(cl));  break;
            }
        }

        return page.toString().getBytes();
    }
    // Get channels  channels.html
    byte[] channels(String path, HttpServletRequest req, String loc, ResourceBundle rb)
    {
        // Stays null for an unknown ACTION, which doGet turns into 404.
        byte[] response = null;
        String action = req.getParameter("ACTION");
        if (action == null)
            action = "";

        if (action.length() == 0)
            return formatChannelsPage(path, null);

        // REMOVE uses the trimmed CHANNEL value. When it is absent, the "no such channel" text is
        // shown.
        if (action.equals("REMOVE"))
        {
            String ch = req.getParameter("CHANNEL");
            boolean removed = false;

            if (ch != null)
            {
                ch = ch.trim();
                removed = adapter.removeChannel(ch);
            }

            // The result page is always the language's channels.html, whatever path the action
            // came from.
            StringBuffer sb = new StringBuffer(ADMIN);
            sb.append(loc).append("/channels.html");

            if (removed)
            {
                // On a failed save the channel stays removed in memory and only the message
                // reports it.
                String saved = updateConfig() ? null : getString(rb, "adm.not-saved");
                return formatChannelsPage(sb.toString(), saved);
            }
            else
                return formatChannelsPage(sb.toString(), getString(rb, "adm.chan-no-such") + escapeHtml(ch));
        }
        else
        if (action.equals("MODIFY") || action.equals("CREATE"))
        {
            // The channel name is trimmed before it is validated and stored.
            String channel = req.getParameter("CHANNEL").trim();
            String temp = checkParameters(channel, rb);

            if (temp != null)
                return formatEditChannel(channel, temp, loc);

            if ("CREATE".equals(action))
            {   //Create new
                // addChannel returns false for a name that is already listed.
                if (!adapter.addChannel(channel))   // Already exists in list!
                    return formatEditChannel(channel, getString(rb, "adm.chan-exists") + escapeHtml(channel), loc);
            }
            else
            if ("MODIFY".equals(action))
            {
                String old = req.getParameter("OLD");
                if (old != null)
                {
                    old = old.trim();
                    // A rename to a different name that is already listed is refused. Keeping the
                    // same name passes, because OLD is removed before the add.
                    if (!old.equals(channel) && adapter.getChannels().contains(channel))   // Already exists in list!
                        return formatEditChannel(channel, getString(rb, "adm.chan-exists") + escapeHtml(channel), loc);
                    if (old.length() > 0)
                        adapter.removeChannel(old);
                }

                // The name is added after the old one is removed, so a rename may change the
                // channel's position in the list.
                adapter.addChannel(channel);
            }
            else
            {
                error = 404;
                return null;
            }

            // Saves all three collections at once, not just the channels.
            String saved = updateConfig() ? null : getString(rb, "adm.not-saved");

            StringBuffer sb = new StringBuffer(ADMIN);
            sb.append(loc).append("/channels.html");

            return formatChannelsPage(sb.toString(), saved);
        }
        return response;
    }

    /**
     * Draws the channel list. It uses the same head, row block and foot split as the node list,
     * but the row needs three $P markers.
     */
    byte[] formatChannelsPage(String path, String err)
    {
        byte[] temp = getCachedFile(path);
        if (temp == null)
            return null;

        String template = new String(temp);

        int ep    = template.indexOf("$E");
        String headStart = template.substring(0, ep);
        ep+=2;
        int start = template.indexOf('{', ep);
        start = template.lastIndexOf("<!--",start)-1;
        int stop  = template.indexOf('}', start);
        stop      = template.indexOf("-->", stop)+3;
        String headEnd   = template.substring(ep,start+1);
        String foot      = template.substring(stop);

        String line = template.substring(start,stop);
        String []split = new String[4];
        int off = 0;
        for (int i = 0; i < 3; i++)
        {
            int pp = line.indexOf("$P", off);
            split[i] = line.substring(off, pp);
            off = pp+2;
        }
        split[3] = line.substring(off);

        StringBuffer page = new StringBuffer(headStart);
        if (err != null)
            page.append(err);

        page.append(headEnd);

        // Rows follow the list order returned by the adapter.
        java.util.List channels = adapter.getChannels();
        Iterator it = channels.iterator();

        while (it.hasNext())
        {
            // The name is escaped once and then used for all three markers in the row.
            String channel = escapeHtml((String) it.next());

            for (int i = 0; i < 4; i++)
            {
                page.append(split[i]);
                switch(i)
                {
                    case 0 :
                    case 1 :
                    case 2 :
                        page.append(channel);  break;
                }
            }
        }

        page.append(foot);
        return page.toString().getBytes();
    }
    /**
     * Draws the channel edit form. The text after $E must hold one $P, which becomes the channel
     * name, and everything after that marker is copied unchanged.
     */
    byte[] formatEditChannel(String ch, String err, String loc)
    {
        StringBuffer sb = new StringBuffer(ADMIN);
        sb.append(loc).append("/channeledit.html");

        byte[] temp = getCachedFile(sb.toString());
        if (temp == null)
            return null;

        // Missing value keeps the template placeholder
        if (ch == null)
            ch = "$P";

        String template = new String(temp);

        int ep    = template.indexOf("$E");
        String start = template.substring(0, ep);
        ep+=2;
        String []split = new String[2];

        int off = ep;
        int pp = template.indexOf("$P", off);
        split[0] = template.substring(off, pp);
        off  = pp+2;
        split[1] = template.substring(off);

        StringBuffer page = new StringBuffer(start);
        if (err != null)
            page.append(err);

        page.append(split[0]);
        page.append(escapeHtml(ch));
        page.append(split[1]);

        return page.toString().getBytes();
    }
    // Get messages  messages.html
    byte[] messages(String path, HttpServletRequest req, String loc, ResourceBundle rb)
    {
        // Stays null for an unknown ACTION, and doGet then reports 404.
        byte[] response = null;
        String action = req.getParameter("ACTION");
        if (action == null)
            action = "";

        if (action.length() == 0)
            return formatMessagesPage(path, null);

        // REMOVE uses the trimmed MESSAGE value. A missing value shows the "no such message" text.
        if (action.equals("REMOVE"))
        {
            String msg = req.getParameter("MESSAGE");
            boolean removed = false;

            if (msg != null)
            {
                msg = msg.trim();
                removed = adapter.removeMessage(msg);
            }

            StringBuffer sb = new StringBuffer(ADMIN);
            sb.append(loc).append("/messages.html");

            if (removed)
            {
                String saved = updateConfig() ? null : getString(rb, "adm.not-saved");
                return formatMessagesPage(sb.toString(), saved);
            }
            else
                return formatMessagesPage(sb.toString(), getString(rb, "adm.msg-no-such") + escapeHtml(msg));
        }
        else
        if (action.equals("MODIFY") || action.equals("CREATE"))
        {
            // Both the message name and its service are trimmed before they are checked and
            // stored.
            String msg      = req.getParameter("MESSAGE").trim();
            String srv      = req.getParameter("SERVICE").trim();
            // The name is checked before the service, and the first failure is the only message
            // shown.
            String temp = checkParameters(msg, srv, rb);

            if (temp != null)
                return formatEditMessage(msg, srv, temp, loc);

            if ("CREATE".equals(action))
            {   //Create new
                // addMessage returns false when the message name is already mapped.
                if (!adapter.addMessage(msg, srv))   // Already exists in list!
                    return formatEditMessage(msg, srv, getString(rb, "adm.msg-exists") + escapeHtml(msg), loc);
            }
            else
            if ("MODIFY".equals(action))
            {
                String old  = req.getParameter("OLD");
                if (old != null)
                {
                    old = old.trim();
                    // Names are unique keys of the message map, so a rename onto an existing key
                    // is refused.
                    if (!old.equals(msg) && adapter.getMessages().containsKey(msg))   // Already exists in list!
                        return formatEditMessage(msg, srv, getString(rb, "adm.msg-exists") + escapeHtml(msg), loc);
                    if (old.length() > 0)
                        adapter.removeMessage(old);
                }

                // The service of an existing name is replaced by removing OLD first and adding the
                // pair again.
                adapter.addMessage(msg, srv);
            }
            else
            {
                error = 404;
                return null;
            }

            // The save writes nodes, channels and messages together from the adapter's current
            // state.
            String saved = updateConfig() ? null : getString(rb, "adm.not-saved");

            StringBuffer sb = new StringBuffer(ADMIN);
            sb.append(loc).append("/messages.html");
            return formatMessagesPage(sb.toString(), saved);
        }
        return response;
    }

    /**
     * Draws the message list. The row block needs five $P markers, filled in the order message,
     * service, message, service, message.
     */
    byte[] formatMessagesPage(String path, String err )
    {
        byte[] temp = getCachedFile(path);
        if (temp == null)
            return null;

        String template = new String(temp);

        int ep    = template.indexOf("$E");
        String headStart = template.substring(0, ep);
        ep+=2;
        int start = template.indexOf('{', ep);
        start = template.lastIndexOf("<!--",start)-1;
        int stop  = template.indexOf('}', start);
        stop      = template.indexOf("-->", stop)+3;
        String headEnd   = template.substring(ep,start+1);
        String foot      = template.substring(stop);

        String line = template.substring(start,stop);
        String []split = new String[6];
        int off = 0;
        for (int i = 0; i < 5; i++)
        {
            int pp = line.indexOf("$P", off);
            split[i] = line.substring(off, pp);
            off = pp+2;
        }
        split[5] = line.substring(off);

        StringBuffer page = new StringBuffer(headStart);
        if (err != null)
            page.append(err);

        page.append(headEnd);

        // Each map entry gives one row, with the key as the message name and the value as its
        // service.
        Map messages = adapter.getMessages();
        Iterator it = messages.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry ent = (Map.Entry) it.next();
            String msg = escapeHtml((String) ent.getKey());
            String srv = escapeHtml((String) ent.getValue());

            for (int i = 0; i < 6; i++)
            {
                page.append(split[i]);
                switch(i)
                {
                    case 0 :
                        page.append(msg);  break;
                    case 1 :
                        page.append(srv);  break;
                    case 2 :
                        page.append(msg);  break;
                    case 3 :
                        page.append(srv);  break;
                    case 4 :
                        page.append(msg);  break;
                }
            }
        }

        page.append(foot);
        return page.toString().getBytes();
    }

    /**
     * Draws the message edit form with two $P markers after $E, for the message name and the
     * service.
     */
    byte[] formatEditMessage(String msg, String srv, String err, String loc)
    {
        StringBuffer sb = new StringBuffer(ADMIN);
        sb.append(loc).append("/messageedit.html");

        byte[] temp = getCachedFile(sb.toString());
        if (temp == null)
            return null;

        // Missing values keep the template placeholder
        if (msg == null)
            msg = "$P";
        if (srv == null)
            srv = "$P";

        String template = new String(temp);

        int ep    = template.indexOf("$E");
        String start = template.substring(0, ep);
        ep+=2;
        String []split = new String[3];

        int off = ep;
        for (int i = 0; i < 2; i++)
        {
            int pp = template.indexOf("$P", off);
            split[i] = template.substring(off, pp);
            off = pp+2;
        }
        split[2] = template.substring(off);

        StringBuffer page = new StringBuffer(start);
        if (err != null)
            page.append(err);

        for (int i = 0; i < 3; i++)
        {
            page.append(split[i]);
            switch(i)
            {
                case 0 :
                    page.append(escapeHtml(msg));  break;
                case 1 :
                    page.append(escapeHtml(srv));  break;
            }
        }

        return page.toString().getBytes();
    }
    // Get unknown   unknown.html
    byte[] unknown(String path, HttpServletRequest req, HttpServletResponse answer, String loc, ResourceBundle rb)
    {
        // Lists, deletes or shows files in WEB-INF/psunknown. Actions other than an empty one,
        // REMOVE and VIEW return null, which becomes 404.
        byte[] response = null;
        String action = req.getParameter("ACTION");
        if (action == null)
            action = "";

        if (action.length() == 0)
            return formatUnknownPage(path, null);

        if (action.equals("REMOVE"))
        {
            String un = req.getParameter("MESSAGE");
            // Only plain file names inside the unknown-message directory
            if (un != null)
                un = new File(un).getName();
            // The full path is the context's real path of the directory plus a separator and the
            // bare file name. A missing MESSAGE appends the text "null".
            StringBuffer sb = new StringBuffer();
            sb.append(adapter.getServletContext().getRealPath("/WEB-INF/psunknown/"));
            sb.append(File.separatorChar).append(un);
            boolean removed = false;
            String message = null;
            String fname = sb.toString();

            try
            {
                File file = new File(fname);
                // File.delete reports failure by returning false, so a missing file reaches the
                // generic message below and not the catch.
                removed   = file.delete();
            }
            catch( Exception x)
            {
                // Only exceptions such as a SecurityException reach here. The exception text
                // follows the file name.
                message = getString(rb, "adm.unknown-del") + escapeHtml(fname) + " " + escapeHtml(x.toString());
            }

            sb = new StringBuffer(ADMIN);
            sb.append(loc).append("/unknown.html");

            // A successful delete redraws the list with no error text.
            if (removed)
                return formatUnknownPage(sb.toString(), null);
            else
            {
                if (message == null)
                    message = getString(rb, "adm.unknown-del") + escapeHtml(fname);

                return formatUnknownPage(sb.toString(), message);
            }
        }
        else
        if (action.equals("VIEW"))
        {
            // VIEW returns the raw file bytes instead of an HTML page.
            String un = req.getParameter("MESSAGE");
            // Only plain file names inside the unknown-message directory
            if (un != null)
                un = new File(un).getName();
            StringBuffer sb = new StringBuffer();
            sb.append(adapter.getServletContext().getRealPath("/WEB-INF/psunknown/"));
            sb.append(File.separatorChar).append(un);
            try
            {
                response = FileContent.getContent(sb.toString());
            }
            catch (Exception x)
            {
                sb = new StringBuffer(ADMIN);
                sb.append(loc).append("/unknown.html");
                // A read failure returns to the list with the exception text in place of $E.
                return formatUnknownPage(sb.toString(), escapeHtml(x.toString()));
            }

            // The content type is changed only when the file was read. Every other page keeps the
            // servlet's default type.
            answer.setContentType("text/plain");
        }

        return response;
    }

    /**
     * Draws the unknown-message list from the files in WEB-INF/psunknown. The row needs five $P
     * markers, filled with name, modification date, size in bytes, name and name.
     */
    byte[] formatUnknownPage(String path, String err)
    {
        byte[] temp = getCachedFile(path);
        if (temp == null)
            return null;

        String template = new String(temp);

        int ep    = template.indexOf("$E");
        String headStart = template.substring(0, ep);
        ep+=2;
        int start = template.indexOf('{', ep);
        start = template.lastIndexOf("<!--",start)-1;
        int stop  = template.indexOf('}', start);
        stop      = template.indexOf("-->", stop)+3;
        String headEnd   = template.substring(ep,start+1);
        String foot      = template.substring(stop);

        String line = template.substring(start,stop);
        String []split = new String[6];
        int off = 0;
        for (int i = 0; i < 5; i++)
        {
            int pp = line.indexOf("$P", off);
            split[i] = line.substring(off, pp);
            off = pp+2;
        }
        split[5] = line.substring(off);

        // getRealPath can yield null when the web application is not unpacked on disk. In that
        // case new File throws, and the exception text takes the place of err.
        String fname = adapter.getServletContext().getRealPath("/WEB-INF/psunknown/");
        File[] files = null;

        try
        {
            File dir = new File(fname);
            // listFiles returns null for a missing or unreadable directory, and the loop below
            // then adds no rows.
            files = dir.listFiles();
        }
        catch (Exception x)
        {
            err = escapeHtml(x.toString());
        }

        StringBuffer page = new StringBuffer(headStart);
        if (err != null)
            page.append(err);

        page.append(headEnd);

        for (int count = 0; files != null && count < files.length; count++)
        {
            String msg = escapeHtml(files[count].getName());
            // Date.toString prints the time in the JVM's default time zone.
            Date mod   = new Date(files[count].lastModified());
            String date = mod.toString();
            String size = Long.toString(files[count].length());

            for (int i = 0; i < 6; i++)
            {
                page.append(split[i]);
                switch(i)
                {
                    case 0 :
                        page.append(msg);  break;
                    case 1 :
                        page.append(date);  break;
                    case 2 :
                        page.append(size);  break;
                    case 3 :
                        page.append(msg);  break;
                    case 4 :
                        page.append(msg);  break;
                }
            }
        }

        page.append(foot);
        return page.toString().getBytes();
    }

    /**
     * Reads web.xml, finds the servlet entry whose name matches this adapter, replaces all of its
     * init parameters with the current nodes, channels and messages, and writes the file back.
     * Returns false when there are no servlet entries, no entry matches, or any step throws.
     */
    boolean updateConfig()
    {
        System.err.println("UPDATE CONFIG:"+adapter.getServletContext().getRealPath("/WEB-INF/web.xml"));
        // The lock covers the whole read and rewrite, so concurrent saves run one after another
        // and the last one wins.
        synchronized (saveLock)
        {
            try
            {
                byte[] xml = FileContent.getContent(adapter.getServletContext().getRealPath("/WEB-INF/web.xml"));
                XMLJava conv  = new XMLJava();
                // The read maps the servlet element onto ServletConf, and the write at 967 sets
                // the reverse mapping, so the element names survive the round trip.
                conv.setFormat("map.servlet=servlet-conf");
                conv.setFormat("package.1=zenvizo.cadapter.peoplesoft");
                conv._debug_ = true;

                WebApp webApp = (WebApp) conv.convert(xml, new WebApp());
                // The doctype is kept so that it can be written back at 969.
                String dtd = conv.getDoctype();
                ServletConf[] sc = webApp.getServlet();

                if (sc == null)
                    return false;

                // Get the servlet in question
                String name = adapter.getServletName();
                ServletConf thisOne = null;

                for(int i = 0; i < sc.length; i++)
                {
                    if (name.equals(sc[i].getServletName()))
                    {
                        thisOne = sc[i];
                        break;
                    }
                }

                if (thisOne == null)
                    return false;

                // Get the current nodes, messages and channels
                Map nodes = adapter.getNodes();
                Map messages = adapter.getMessages();
                java.util.List channels = adapter.getChannels();

                // The array is sized to the exact total, so the three loops fill every slot.
                int sz = nodes.size() + messages.size() + channels.size();
                InitParam[] ip = new InitParam[sz];
                int count = 0;
                StringBuffer sb = null;

                Iterator it = nodes.entrySet().iterator();

                while (it.hasNext())
                {
                    Map.Entry ent = (Map.Entry) it.next();
                    // Each node becomes "node.<name>", and its value is the URL text followed
                    // directly by the integration class.
                    sb = new StringBuffer("node");
                    sb.append('.').append((String) ent.getKey());
                    ip[count] = new InitParam();
                    ip[count].setParamName(sb.toString());

                    AdapterServlet.Node nd = (AdapterServlet.Node) ent.getValue();
                    sb = new StringBuffer (nd.url.toString());
                    sb.append(nd.integrationClass);
                    ip[count].setParamValue(sb.toString());
                    count++;
                }

                it = channels.iterator();
                // Channels get numbered names in list order, starting at "channel.1".
                int i = 1;

                while (it.hasNext())
                {
                    sb = new StringBuffer("channel");
                    sb.append('.').append(Integer.toString(i));
                    ip[count] = new InitParam();
                    ip[count].setParamName(sb.toString());
                    ip[count].setParamValue((String) it.next());
                    count++;
                    i++;
                }

                it = messages.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry ent = (Map.Entry) it.next();
                    // Each message becomes "message.<name>", and its value is the service.
                    sb = new StringBuffer("message");
                    sb.append('.').append((String) ent.getKey());
                    ip[count] = new InitParam();
                    ip[count].setParamName(sb.toString());
                    ip[count].setParamValue((String) ent.getValue());
                    count++;
                }

                // The old parameters of this servlet are dropped completely, including any that do
                // not describe nodes, channels or messages.
                thisOne.setInitParam(ip);

                JavaXML jconv = new JavaXML("web-app");
                jconv.setFormat("class-comments=false");
                jconv.setFormat("allow-java-encodings=false");
                jconv.setFormat("map.servlet-conf=servlet");

                if (dtd!= null)
                    jconv.setFormat("dtd="+dtd);

                String sxml = (String) jconv.convert(webApp);

                // Opening the stream truncates web.xml before anything is written, so a failure in
                // write leaves the file short, and the catch returns false.
                FileOutputStream conf = new FileOutputStream(adapter.getServletContext().getRealPath("/WEB-INF/web.xml"));
                System.err.println("WRITE WEB-APP:"+adapter.getServletContext().getRealPath("/WEB-INF/web.xml"));
                conf.write(sxml.getBytes());
                conf.close();
            }
            catch (Exception x) { x.printStackTrace(); return false;}
        }
        return true;
    }

    // node, url, class
    String checkParameters(String node, String url, String className, ResourceBundle rb)
    {
        // Checks run in the order name, URL, class name. The first failure returns the localized
        // text followed by the escaped value, and null means every check passed.
        if (node.length() == 0)
            return getString(rb, "adm.node-bad-name") + escapeHtml(node);
        else
        {
            for (int i = 0; i < forbid.length; i++)
                if (node.indexOf(forbid[i]) >= 0)
                    return getString(rb, "adm.node-bad-name") + escapeHtml(node);
        }

        try
        {
            // The URL is valid only if the URLParser constructor does not throw.
            new URLParser(url);
        }
        catch(Exception x)
        {
            return getString(rb, "adm.node-bad-url") + escapeHtml(url);
        }

        // The class name is checked against the same forbidden characters, which also rejects
        // class names containing a space.
        if (className.length() == 0)
            return getString(rb, "adm.node-bad-class") + escapeHtml(className);
        else
        {
            for (int i = 0; i < forbid.length; i++)
                if (className.indexOf(forbid[i]) >= 0)
                    return getString(rb, "adm.node-bad-class") + escapeHtml(className);
        }

        return null;
    }
    /**
     * A channel name must not be empty and must contain none of the forbidden characters.
     */
    String checkParameters(String channel, ResourceBundle rb)
    {
        if (channel.length() == 0)
            return getString(rb, "adm.chan-bad-name") + escapeHtml(channel);
        else
        {
            for (int i = 0; i < forbid.length; i++)
                if (channel.indexOf(forbid[i]) >= 0)
                    return getString(rb, "adm.chan-bad-name") + escapeHtml(channel);
        }
        return null;
    }
    /**
     * The message name and the service follow the same rules, each with its own error key.
     */
    String checkParameters(String msg, String srv, ResourceBundle rb)
    {
        if (msg.length() == 0)
            return getString(rb, "adm.msg-bad-name") + escapeHtml(msg);
        else
        {
            for (int i = 0; i < forbid.length; i++)
                if (msg.indexOf(forbid[i]) >= 0)
                    return getString(rb, "adm.msg-bad-name") + escapeHtml(msg);
        }

        if (srv.length() == 0)
            return getString(rb, "adm.msg-bad-srv") + escapeHtml(srv);
        else
        {
            for (int i = 0; i < forbid.length; i++)
                if (srv.indexOf(forbid[i]) >= 0)
                    return getString(rb, "adm.msg-bad-srv") + escapeHtml(srv);
        }
        return null;
    }

    /**
     * Only meaningful after doGet, which sets the value for the request it handled.
     */
    int getError()
    {
        return error;
    }

    /**
     * Loads an admin page from the class path. The name starts with "/", so
     * "/webadmin/en/index.html" is read from "zenvizo/cadapter/peoplesoft/webadmin/en/index.html".
     * Returns null if it is absent or unreadable.
     */
    byte[] getFile(String name)
    {
        // The class loader resolves names without a leading slash, which is why the package path
        // is joined directly to a name that starts with one.
        InputStream is = getClass().getClassLoader().getResourceAsStream("zenvizo/cadapter/peoplesoft"+name);
        if(is != null)
        {
            try
            {
                return FileContent.getContent(is);
            }
            catch(Exception x)
            {
                return null;
            }
        }
        return null;
    }
    /**
     * With the cache on, a file is read once and then shared. A missing template is not stored, so
     * it is looked up again on each request.
     */
    byte[] getCachedFile(String name)
    {
        if (useCache)
        {
            byte[] content = null;

            synchronized(cache)
            {
                content = (byte[]) cache.get(name);
                if (content == null)
                {
                    content = getFile(name);
                    if (content != null)
                        cache.put(name, content);
                }
            }
            return content;
        }
        return getFile(name);
    }
    /**
     * A missing key returns the key plus a space, such as "adm.not-saved ", which keeps it apart
     * from the value that callers append. A null bundle gives the same result and also writes a
     * line to the servlet log.
     */
    String getString(ResourceBundle rb, String id)
    {
        String message = null;

        try
        {
            message = rb.getString(id);
        }
        catch (MissingResourceException missing)
        {
            message = id + " ";
        }
        catch (NullPointerException nullPointer)
        {
            adapter.log("No resource bundle for locale");
            message = id + " ";
        }

        return message;
    }

    /**
     * Escapes the five characters that matter in HTML text and quoted attributes, for example
     * "a<b" becomes "a&lt;b". Null input gives null.
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
            return null;
        // The buffer starts at the input length and grows as entities add characters.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '&':  sb.append("&amp;");  break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
}
