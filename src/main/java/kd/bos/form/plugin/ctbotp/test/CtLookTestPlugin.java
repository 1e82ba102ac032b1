/*
 * Drives a test page that calls static service methods by reflection. When the class-name field
 * changes, the method combo is filled with that class's public static one-argument methods.
 * Clicking the execute button parses the request text as JSON into the chosen method's parameter
 * type, invokes the method with no instance and shows the JSON of its return value in a code
 * editor. Both paths first require the class name to start with the service package prefix, and
 * otherwise stop with a tip.
 */
package kd.bos.form.plugin.ctbotp.test;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CtLookTestPlugin extends AbstractFormPlugin {

    /** Only the program's own services may be called from this page. */
    private static final String SERVICE_PACKAGE = "kd.bos.service.ctbotp.";

    /**
     * 注册监听事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the button keyed "excute" is wired, and click matches that same key, so the two
        // spellings must stay identical.
        addClickListeners("excute");
    }

    /**
     * 属性改变时触发的事件
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only edits to the class-name field rebuild the method list; other fields are ignored.
        if ("classpathname".equalsIgnoreCase(key)) {
            ComboEdit comboEdit = getView().getControl("method");
            List<ComboItem> methodItems = new ArrayList<>(16);
            String classPathName = getView().getModel().getValue("classpathname").toString();
            // Rejected names return before Class.forName, so such a class is never loaded and the
            // combo keeps its earlier items.
            if (!isServiceClass(classPathName)) {
                return;
            }
            Class<?> clazz = null;
            try {
                clazz = Class.forName(classPathName);
            } catch (ClassNotFoundException ex) {
                // A name with the right prefix but no such class surfaces as an unchecked
                // exception.
                throw new RuntimeException(ex);
            }
            Method[] methods = clazz.getDeclaredMethods();
            // Only declared methods are scanned, so inherited ones never appear. The combo shows
            // and stores the plain name, so one-parameter overloads produce repeated entries.
            Arrays.stream(methods).filter(CtLookTestPlugin::callable).forEach(method -> {
                methodItems.add(new ComboItem(new LocaleString(method.getName()), method.getName()));
            });
            comboEdit.setComboItems(methodItems);
        }
    }

    /**
     * 监听点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (source.getKey().equals("excute")) {
            String classPathName = getView().getModel().getValue("classpathname").toString();
            String methodName = getView().getModel().getValue("method").toString();
            String req = getView().getModel().getValue("reqparam").toString();
            if (!isServiceClass(classPathName)) {
                return;
            }
            Class<?> clazz = null;
            try {
                clazz = Class.forName(classPathName);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            Method[] methods = clazz.getDeclaredMethods();
            Method targetMethod = Arrays.stream(methods).filter(method -> method.getName()
                    .equals(methodName) && callable(method)).findFirst().get();
            Class<?>[] parameterTypes = targetMethod.getParameterTypes();
            // callable guarantees exactly one parameter, so index 0 is its type. fastjson maps the
            // request text onto it; for example, {"id":1} fills the id property of a bean.
            Object classParam = JSON.parseObject(req, parameterTypes[0]);
            Object result = null;
            try {
                // A null target works because callable admits only static methods. An exception
                // thrown inside the service arrives wrapped in InvocationTargetException and is
                // rethrown unchecked.
                result = targetMethod.invoke(null, classParam);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            CodeEdit codeEdit = getView().getControl("codeeditap");
            // A void method yields null here, which fastjson writes as the text null.
            String rstJson = JSON.toJSONString(result);
            codeEdit.setText(rstJson);
        }
    }

    /** Whether the class is one of the program's services; any other is refused with a tip. */
    private boolean isServiceClass(String classPathName) {
        // The prefix ends with a dot, so classes in that package and its subpackages pass, but a
        // sibling such as kd.bos.service.ctbotpx does not.
        if (classPathName.startsWith(SERVICE_PACKAGE)) {
            return true;
        }
        getView().showTipNotification(ResManager.loadKDString("只能调用kd.bos.service.ctbotp下的服务。", "CtLookTestPlugin_0",
                "bos-ctbotp-formplugin"));
        return false;
    }

    /** A public static method taking the JSON request. */
    private static boolean callable(Method method) {
        // All three tests must hold: a public instance method, or a static one with two
        // parameters, is neither listed nor invoked.
        return Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1;
    }
}
