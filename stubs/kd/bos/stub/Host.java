package kd.bos.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Platform stand-in (Kingdee Cosmic): the host driver. It does the platform's part: reads typed
 * commands (one a line, {@code #} starts a comment), opens forms from their metadata, creates
 * their plug-ins, fires their events, and prints one line for everything the view does,
 * prefixed with the form id of the view. See DESIGN.md, "The host driver".
 */
public final class Host {

    private static Host current;

    private final PrintStream out;
    private final StringBuilder output = new StringBuilder();
    private final List<FormView> views = new ArrayList<>();
    private FormView view;
    private File baseDir = new File(".");

    /** A new run: empty data store, nobody logged in. */
    public Host(PrintStream out) {
        this.out = out;
        current = this;
        Store.reset();
        kd.bos.form.operate.MutexHelper.reset();
        Database.reset();
        RequestContext.login(0L, 0L);
    }

    public static Host current() {
        return current;
    }

    public static void main(String[] args) throws IOException {
        Host host = new Host(System.out);
        if (args.length > 0) {
            File file = new File(args[0]);
            host.baseDir = file.getAbsoluteFile().getParentFile();
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                host.run(reader);
            }
        } else {
            host.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        }
    }

    /** Runs the commands, one a line. */
    public void run(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            exec(line);
        }
    }

    /** Runs commands given one a string; returns what was printed by them. */
    public String run(String... commands) {
        int start = output.length();
        for (String command : commands) {
            exec(command);
        }
        return output.substring(start);
    }

    /** All that was printed so far. */
    public String output() {
        return output.toString();
    }

    /** Output is held back while the listeners of a new request are registered. */
    private boolean quiet;

    /** The current view. */
    public FormView view() {
        return view;
    }

    public static void print(IFormView view, String text) {
        if (current.quiet) {
            return;
        }
        current.emit("[" + (view instanceof FormView ? ((FormView) view).getFormId() : "host") + "] " + text);
    }

    private void emit(String line) {
        output.append(line).append('\n');
        out.println(line);
    }

    /** Runs one command line. */
    public void exec(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        List<String> args = tokens(trimmed);
        String command = args.remove(0);
        try {
            if (view != null && !view.isClosed() && !"open".equals(command)) {
                quiet = true;
                try {
                    view.reRegisterListeners();
                } finally {
                    quiet = false;
                }
            }
            dispatch(command, args);
            runClientCallBacks();
        } catch (RuntimeException e) {
            print(view, "error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (IOException e) {
            emit("[host] error: " + e);
        }
    }

    private void dispatch(String command, List<String> args) throws IOException {
        switch (command) {
            case "data":
                Store.loadJson(read(args.get(0)));
                emit("[host] data " + args.get(0));
                break;
            case "sql":
                Database.runScript(read(args.get(0)));
                emit("[host] sql " + args.get(0));
                break;
            case "login":
                RequestContext.login(Long.parseLong(args.get(0)), Long.parseLong(args.get(1)));
                emit("[host] login user=" + args.get(0) + " org=" + args.get(1));
                break;
            case "open":
                open(args);
                break;
            case "set":
                views().getFormDataModel().setValueByUser(args.get(0), args.size() > 1 ? args.get(1) : null,
                        args.size() > 2 ? Integer.parseInt(args.get(2)) : -1);
                break;
            case "cell":
                views().getFormDataModel().setEntryCurrentRowIndex(args.get(0), Integer.parseInt(args.get(2)));
                grid(args.get(0)).fireCellClick(args.get(1), Integer.parseInt(args.get(2)));
                break;
            case "item":
                views().fireItemClick(args.get(0), args.get(1));
                break;
            case "click":
                control(args.get(0)).fireClick();
                break;
            case "select":
                if (views() instanceof ListView && "billlistap".equals(args.get(0))) {
                    ((ListView) views()).select(args.subList(1, args.size()).stream().mapToInt(Integer::parseInt).toArray());
                    break;
                }
                grid(args.get(0)).select(args.subList(1, args.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "row":
                views().getFormDataModel().setEntryCurrentRowIndex(args.get(0), Integer.parseInt(args.get(1)));
                grid(args.get(0)).fireRowClick(Integer.parseInt(args.get(1)));
                break;
            case "link":
                if (views() instanceof ListView) {
                    ((ListView) view).fireHyperLinkClick(args.get(1), Integer.parseInt(args.get(2)));
                } else {
                    views().getFormDataModel().setEntryCurrentRowIndex(args.get(0), Integer.parseInt(args.get(2)));
                    grid(args.get(0)).fireHyperLinkClick(args.get(1), Integer.parseInt(args.get(2)));
                }
                break;
            case "suggest":
                ((Search) control(args.get(0))).fireSuggest(String.join(" ", args.subList(1, args.size())));
                break;
            case "search":
                ((Search) control(args.get(0))).fireSearch(String.join(" ", args.subList(1, args.size())));
                break;
            case "op":
                views().invokeOperation(args.get(0));
                break;
            case "tab":
                ((Tab) control(args.get(0))).fireTabSelected(args.get(1));
                break;
            case "filter":
                FilterGrid grid = (FilterGrid) control(args.get(0));
                List<Object> values = new ArrayList<>(args.subList(3, args.size()));
                if (!grid.addUserRow(args.get(1), args.get(2), values)) {
                    print(view, args.get(0) + ": no column " + args.get(1));
                }
                break;
            case "show":
                show(args);
                break;
            case "query":
                query(args);
                break;
            case "confirm":
                views().answerConfirm("OK".equals(args.get(0)) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(args.get(0)));
                break;
            case "custom":
                Control source = views().getControl(args.get(0));
                CustomEventArgs custom = new CustomEventArgs(source == null ? view : source, args.get(0), args.get(1),
                        args.size() > 2 ? args.get(2) : null);
                view.fire(p -> p.customEvent(custom));
                break;
            case "code":
                ((CodeEdit) control(args.get(0))).setText(read(args.get(1)));
                break;
            case "f7":
                ((kd.bos.form.field.BasedataEdit) control(args.get(0))).fireBeforeF7Select(args.get(0),
                        args.size() > 1 ? Integer.parseInt(args.get(1)) : -1);
                break;
            case "upload":
                String url = FileServiceFactory.getAttachmentFileService().upload("upload/" + new File(args.get(1)).getName(),
                        new java.io.ByteArrayInputStream(readBytes(args.get(1))));
                if (control(args.get(0)) instanceof AttachmentPanel) {
                    ((AttachmentPanel) control(args.get(0))).fireUpload(new File(args.get(1)).getName(), url);
                } else {
                    ((Button) control(args.get(0))).fireUpload(new Object[]{url});
                }
                break;
            case "remove":
                ((AttachmentPanel) control(args.get(0))).fireRemove(new File(args.get(1)).getName());
                break;
            case "mark":
                ((AttachmentPanel) control(args.get(0))).fireMark(new File(args.get(1)).getName(), String.join(" ", args.subList(2, args.size())));
                break;
            case "return":
                Object returned = args.isEmpty() ? null : JSON.parse(args.get(0));
                if (views() instanceof ListView && returned instanceof Integer) {
                    returned = ((ListView) views()).selectedRows((Integer) returned);
                }
                views().returnDataToParent(returned instanceof Map ? new HashMap<>((Map<?, ?>) returned) : returned);
                views().close();
                break;
            case "close":
                views().close();
                break;
            case "switch":
                view = views.stream().filter(v -> v.getFormId().equals(args.get(0))).reduce((a, b) -> b)
                        .orElseThrow(() -> new IllegalArgumentException("no open view " + args.get(0)));
                break;
            default:
                emit("[host] unknown command " + command);
        }
    }

    /** The client sends back the callbacks the views asked for, until none are left. */
    private void runClientCallBacks() {
        boolean ran = true;
        while (ran) {
            ran = false;
            for (FormView open : new ArrayList<>(views)) {
                ran |= open.runClientCallBacks();
            }
        }
    }

    /** The open view of a page, null if none. */
    public FormView viewOf(String pageId) {
        return views.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    private FormView views() {
        if (view == null) {
            throw new IllegalStateException("no open view");
        }
        return view;
    }

    private Control control(String key) {
        Control control = views().getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        return control;
    }

    private EntryGrid grid(String key) {
        return (EntryGrid) control(key);
    }

    private String read(String name) throws IOException {
        return new String(readBytes(name), StandardCharsets.UTF_8);
    }

    private byte[] readBytes(String name) throws IOException {
        File file = new File(name);
        if (!file.isAbsolute() && !file.exists()) {
            file = new File(baseDir, name);
        }
        if (file.exists()) {
            return Files.readAllBytes(file.toPath());
        }
        try (InputStream in = Host.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                throw new IOException("no file " + name);
            }
            return Meta.readAll(in);
        }
    }

    private void open(List<String> args) {
        Meta form = Meta.of(args.get(0));
        FormShowParameter parameter = form != null && form.isList() ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(args.get(0));
        Object pkId = null;
        FormView parent = null;
        for (String arg : args.subList(1, args.size())) {
            int eq = arg.indexOf('=');
            String name = arg.substring(0, eq);
            String text = arg.substring(eq + 1);
            if ("pkId".equals(name)) {
                pkId = text;
            } else if ("showType".equals(name)) {
                parameter.getOpenStyle().setShowType(ShowType.valueOf(text));
            } else if ("parentFormId".equals(name)) {
                parameter.setParentFormId(text);
                parent = views.stream().filter(v -> v.getFormId().equals(text)).reduce((a, b) -> b).orElse(null);
            } else if (name.endsWith(":long")) {
                parameter.setCustomParam(name.substring(0, name.length() - 5), Long.valueOf(text));
            } else if (name.endsWith(":bool")) {
                parameter.setCustomParam(name.substring(0, name.length() - 5), Boolean.valueOf(text));
            } else {
                parameter.setCustomParam(name, text);
            }
        }
        emit("[host] open " + args.get(0));
        open(parameter, parent, pkId);
    }

    /** Opens a form from its metadata and runs its lifecycle; it becomes the current view. */
    public FormView open(FormShowParameter parameter, FormView parent, Object pkId) {
        Meta meta = Meta.of(parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() + "_list" : parameter.getFormId());
        if (meta == null) {
            return null;
        }
        if (pkId != null && meta.isStored() && Store.load(meta.getEntity(), pkId) == null) {
            throw new IllegalArgumentException("no " + meta.getEntity() + " id=" + pkId);
        }
        FormView opened = meta.isList() ? new ListView(meta, parameter, parent)
                : "bill".equals(meta.getType()) ? new BillView(meta, parameter, parent) : new FormView(meta, parameter, parent);
        for (String plugin : meta.getPlugins()) {
            try {
                AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
                instance.setPluginName(plugin);
                opened.addPlugin(instance);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + plugin, e);
            }
        }
        views.add(opened);
        view = opened;
        EventObject event = new EventObject(opened);
        opened.fire(AbstractFormPlugin::initialize);
        opened.fire(p -> p.registerListener(event));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        opened.fire(p -> p.loadCustomControlMetas(metas));
        if (!metas.getItems().isEmpty()) {
            print(opened, "customControlMetas " + fmt(metas.getItems()));
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(opened.getModel().getDataEntityType());
        opened.fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            opened.getFormDataModel().setDataEntityType(typeArgs.getNewEntityType());
        }
        if (pkId != null && meta.isStored()) {
            opened.getFormDataModel().load(pkId);
            opened.fire(p -> p.afterLoadData(event));
        } else {
            BizDataEventArgs data = new BizDataEventArgs();
            opened.fire(p -> p.createNewData(data));
            if (data.getDataEntity() != null) {
                opened.getFormDataModel().setDataEntity(data.getDataEntity());
            } else {
                opened.getFormDataModel().createNewData();
            }
            opened.fire(p -> p.afterCreateNewData(event));
        }
        opened.fire(p -> p.beforeBindData(event));
        if (opened instanceof ListView) {
            ((ListView) opened).bindList();
        }
        opened.fire(p -> p.afterBindData(event));
        opened.bindGrids(null);
        return opened;
    }

    /** A view closed: the view that opened it, else the last one open, becomes current. */
    public void closed(FormView closed) {
        views.remove(closed);
        if (view == closed) {
            FormView parent = closed.getParent();
            view = parent != null && views.contains(parent) ? parent : views.isEmpty() ? null : views.get(views.size() - 1);
        }
    }

    private void show(List<String> fields) {
        FormView v = views();
        DynamicObject data = v.getModel().getDataEntity();
        for (DynamicProperty property : data.getDataEntityType().getProperties()) {
            if (!fields.isEmpty() && !fields.contains(property.getName())) {
                continue;
            }
            if (!property.isEntry()) {
                print(v, property.getName() + " = " + fmt(data.get(property.getName())));
                continue;
            }
            int row = 0;
            for (DynamicObject entryRow : data.getDynamicObjectCollection(property.getName())) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (DynamicProperty p : entryRow.getDataEntityType().getProperties()) {
                    values.put(p.getName(), fmt(entryRow.get(p.getName())));
                }
                print(v, property.getName() + "[" + row++ + "] " + values);
            }
        }
    }

    /** query ENTITY [FIELDS] [FIELD OP VALUE]: prints rows of the data store. */
    private void query(List<String> args) {
        String entity = args.get(0);
        String select = args.size() > 1 ? args.get(1) : null;
        if (select == null) {
            List<String> names = new ArrayList<>();
            DynamicProperty[] properties = Store.type(entity) == null ? new DynamicProperty[0]
                    : Store.type(entity).getProperties().toArray(new DynamicProperty[0]);
            for (DynamicProperty p : properties) {
                if (!p.isEntry()) {
                    names.add(p.getName());
                }
            }
            select = String.join(",", names);
        }
        QFilter[] filters = null;
        if (args.size() > 3) {
            String value = args.get(args.size() - 1);
            String cp = String.join(" ", args.subList(3, args.size() - 1));
            if (cp.isEmpty() || cp.toLowerCase().endsWith("null")) {
                cp = cp.isEmpty() ? value : cp + " " + value;
                value = null;
            }
            Object operand = cp.toLowerCase().endsWith("in") ? Arrays.asList(value.split(",")) : value;
            filters = new QFilter(args.get(2), cp, operand).toArray();
        }
        for (Map<String, Object> row : Query.rows(entity, select, filters, "id", -1)) {
            Map<String, Object> shown = new LinkedHashMap<>();
            row.forEach((k, v) -> shown.put(k, fmt(v)));
            emit("[query " + entity + "] " + shown);
        }
    }

    /** A value as printed: basedata as entity#id, decimals plain, dates as yyyy-MM-dd HH:mm:ss. */
    public static String fmt(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Map) {
            Map<Object, Object> shown = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> shown.put(k, fmt(v)));
            return shown.toString();
        }
        if (value instanceof Collection && !(value instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
            List<Object> shown = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> shown.add(fmt(v)));
            return shown.toString();
        }
        return String.valueOf(value);
    }

    /** Words split at blanks; a word that starts with a double quote runs to the next one ("" is empty). */
    private static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
            } else if (line.charAt(i) == '"') {
                int end = line.indexOf('"', i + 1);
                end = end < 0 ? line.length() : end;
                tokens.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
                tokens.add(line.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }
}
