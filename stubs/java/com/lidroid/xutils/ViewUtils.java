// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Binds the annotated fields and event methods of an Activity to the views of its content. */
public class ViewUtils {
	private static final String TAG = "ViewUtils";

	private ViewUtils() {
	}

	/**
	 * For the activity's class and its superclasses up to the framework's (android.*) classes:
	 * sets each @ViewInject field (static ones too) to findViewById, and sets listeners on the
	 * views named by @OnClick, @OnItemClick, @OnCompoundButtonCheckedChange and
	 * @OnRadioGroupCheckedChange that call the annotated method. A missing view leaves the field
	 * null and gets no listener. A field whose type does not fit its view throws.
	 */
	public static void inject(Activity activity) {
		for (Class<?> c = activity.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = activity.findViewById(inject.value());
				field.setAccessible(true);
				try {
					field.set(Modifier.isStatic(field.getModifiers()) ? null : activity, view);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					throw new IllegalStateException("@ViewInject " + field + " <- " + view, e);
				}
			}
			for (Method method : c.getDeclaredMethods()) {
				method.setAccessible(true);
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick != null) {
					for (int id : onClick.value()) {
						View view = activity.findViewById(id);
						if (view != null) {
							view.setOnClickListener(v -> call(method, activity, v));
						}
					}
				}
				OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
				if (onItemClick != null) {
					for (int id : onItemClick.value()) {
						AdapterView<?> view = (AdapterView<?>) activity.findViewById(id);
						if (view != null) {
							view.setOnItemClickListener((parent, v, position, rowId) ->
									call(method, activity, parent, v, position, rowId));
						}
					}
				}
				OnCompoundButtonCheckedChange onChecked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
				if (onChecked != null) {
					for (int id : onChecked.value()) {
						CompoundButton view = (CompoundButton) activity.findViewById(id);
						if (view != null) {
							view.setOnCheckedChangeListener((button, checked) -> call(method, activity, button, checked));
						}
					}
				}
				OnRadioGroupCheckedChange onGroupChecked = method.getAnnotation(OnRadioGroupCheckedChange.class);
				if (onGroupChecked != null) {
					for (int id : onGroupChecked.value()) {
						RadioGroup view = (RadioGroup) activity.findViewById(id);
						if (view != null) {
							view.setOnCheckedChangeListener((group, checkedId) -> call(method, activity, group, checkedId));
						}
					}
				}
			}
		}
	}

	/** Calls an event method; an exception the method throws is logged (tag ViewUtils), not rethrown. */
	private static void call(Method method, Object target, Object... args) {
		try {
			method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Log.e(TAG, method.getName(), e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
