// Stand-in for the host platform: an open form page: definition, model, controls, page cache and plug-ins run in the
// host's order; it records what it shows (notifications, confirmations, forms, urls, returned data, states, values not
// yet sent).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    protected final FormShowParameter parameter;
    protected final JSONObject def;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected FormDataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    /** Fields set between beginInit and endInit after the page was drawn: the page doesn't show them until updateView. */
    final Set<String> unsent = new HashSet<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> confirmations = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    protected FormView(FormShowParameter parameter, JSONObject def) {
        this.parameter = parameter;
        this.def = def;
    }

    /** Opens a form as the host does; null when neither a form nor an entity definition exists for it. */
    public static FormView open(FormShowParameter p) {
        JSONObject def = definition(p);
        if (def == null) {
            return null;
        }
        String type = def.getString("type");
        FormView view = "list".equals(type) ? new ListView(p, def) : "bill".equals(type) ? new BillView(p, def) : new FormView(p, def);
        view.start();
        return view;
    }

    private static JSONObject definition(FormShowParameter p) {
        JSONObject def = FormMetadataCache.getFormDef(p.getFormId());
        String entity = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        if (def == null && (p instanceof ListShowParameter || p instanceof BillShowParameter)
                && EntityMetadataCache.getDefinitions().containsKey(entity)) {
            def = new JSONObject();
            def.put("type", p instanceof ListShowParameter ? "list" : "bill");
            def.put("entity", entity);
        }
        return def;
    }

    private void start() {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(def.getString("app"));
        }
        PAGES.put(getPageId(), this);
        MainEntityType type = entityType();
        DynamicObject data = loadData(type);
        boolean isNew = data == null;
        model = new FormDataModel(this, type, isNew ? new DynamicObject(type) : data);
        EventObject e = new EventObject(this);
        model.beginInit();
        createPlugins();
        if (isNew) {
            initNewData(model.getDataEntity());
        }
        model.endInit();
        if (isNew) {
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        plugins.forEach(p -> p.afterBindData(e));
        afterBind();
        unsent.clear();
    }

    /** As the host does for each request: new plug-in instances, initialised, registering their listeners. */
    private void createPlugins() {
        plugins.clear();
        List<String> classes = new ArrayList<>();
        JSONArray names = def.getJSONArray("plugins");
        if (names != null) {
            classes.addAll(names.toJavaList(String.class));
        }
        classes.addAll(parameter.getCustPlugins());
        for (String name : classes) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
    }

    /** A new request from the user: the plug-in instances of the last request and their listeners are dropped. */
    public void newRequest() {
        controls.values().forEach(Control::clearListeners);
        createPlugins();
    }

    /** The plug-in instance of this request that stands for one named by a callback of an earlier request. */
    private AbstractFormPlugin current(AbstractFormPlugin plugin) {
        return plugins.stream().filter(p -> p.getClass() == plugin.getClass()).findFirst().orElse(plugin);
    }

    /** The type of the page's data: the form's own fields (a bill or list uses its entity). */
    protected MainEntityType entityType() {
        return EntityMetadataCache.getDataEntityType(parameter.getFormId());
    }

    /** The stored data the page shows, null for new data. */
    protected DynamicObject loadData(MainEntityType type) {
        return null;
    }

    /** New data takes the default values that the form's fields name. */
    protected void initNewData(DynamicObject data) {
        JSONArray fields = def.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (fields.getJSONObject(i).containsKey("default")) {
                data.set(fields.getJSONObject(i).getString("name"), fields.getJSONObject(i).get("default"));
            }
        }
    }

    protected void afterBind() {
    }

    protected List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return def.containsKey("entity") ? def.getString("entity") : parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Any service type other than IPageCache gives null in this stub, unlike the platform,
        // whose page also serves other services, such as IClientViewProxy, through getService.
        return type == IPageCache.class ? (T) pageCache : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject kinds = def.getJSONObject("controls");
        String kind = kinds == null ? null : kinds.getString(key);
        DynamicProperty p = model.findProperty(key);
        if (kind == null) {
            kind = p instanceof EntryProp ? "EntryGrid" : p instanceof AttachmentProp ? "AttachmentPanel"
                    : p instanceof ComboProp ? "ComboEdit" : p != null ? "FieldEdit"
                    : "billlistap".equals(key) && this instanceof ListView ? "BillList" : "Control";
        }
        Control c;
        switch (kind) {
            case "EntryGrid": c = new EntryGrid(); break;
            case "TreeView": c = new TreeView(); break;
            case "Search": c = new Search(); break;
            case "Label": c = new Label(); break;
            case "IFrame": c = new IFrame(); break;
            case "CodeEdit": c = new CodeEdit(); break;
            case "AttachmentPanel": c = new AttachmentPanel(); break;
            case "BillList": c = new BillList(); break;
            case "ComboEdit": c = new ComboEdit(); break;
            case "FieldEdit": c = new FieldEdit(); break;
            default: c = new Control();
        }
        c.setKey(key);
        c.setView(this);
        if (c instanceof FieldEdit) {
            ((FieldEdit) c).setProperty(p);
        }
        return c;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** Shows a form: recorded, and opened as a child page when it has a definition. */
    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        shownForms.add(p);
        FormView child = open(p);
        if (child != null) {
            children.add(child);
        }
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirmations.add(message);
        pendingConfirm = listener;
    }

    /** The user's answer to the last confirmation. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        newRequest();
        current(listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** Whether the page shows the field's value in the model. */
    public boolean isShown(String key) {
        return !unsent.contains(key);
    }

    /** Nothing is drawn: the model is what a reader sees. */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void updateView() {
        unsent.clear();
    }

    @Override
    public void updateView(String key) {
        unsent.remove(key);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.pageRelease(e));
        PAGES.remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        FormView parent = PAGES.get(String.valueOf(parameter.getParentPageId()));
        if (callBack != null) {
            AbstractFormPlugin plugin = callBack.getPlugin();
            if (parent != null) {
                parent.newRequest();
                plugin = parent.current(plugin);
            }
            plugin.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** A toolbar item click: list plug-ins and plug-ins listening to a toolbar get it. */
    public void itemClick(String itemKey) {
        ItemClickEvent e = new ItemClickEvent(this, itemKey);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p.isItemClickListened()) {
                p.itemClick(e);
            }
        }
    }

    void firePropertyChanged(DynamicProperty p, int row) {
        PropertyChangedArgs args = new PropertyChangedArgs(this, p, new ChangeData[] {new ChangeData(row)});
        plugins.forEach(plugin -> plugin.propertyChanged(args));
    }

    /** The data an operation works on: the page's data entity (a list: the selected bills). */
    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    protected void afterOperation(OperationResult result) {
    }

    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = Operations.execute(this instanceof BillView || this instanceof ListView,
                operationType(), operateKey, operationData());
        result.getMessages().forEach(this::showErrorNotification);
        afterOperation(result);
        AfterDoOperationEventArgs e = new AfterDoOperationEventArgs(this, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(e));
        return result;
    }

    protected MainEntityType operationType() {
        return model.getDataEntityType();
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getConfirmations() {
        return confirmations;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<FormView> getChildren() {
        return children;
    }
}
