package unnamed;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;

public final class AppViewModelFactory extends InstanceFactory {
    public static AppViewModelFactory instance;
    public static final InstanceFactory defaultFactory = new InstanceFactory();
    public final Application application;

    /**
     * Without an application, only createWithExtras can build models.
     */
    @Override
    public final ViewModelBase create(Class modelClass) {
        Application application = this.application;
        if (application == null) {
            throw new UnsupportedOperationException("AndroidViewModelFactory constructed with empty constructor works only with create(modelClass: Class<T>, extras: CreationExtras).");
        }
        return createWithApplication(modelClass, application);
    }

    @Override
    public final ViewModelBase createWithExtras(Class modelClass, CreationExtrasMap extras) {
        // A constructor-supplied application takes precedence over the extras.
        if (this.application != null) {
            return create(modelClass);
        }
        // The application is looked up in the extras under defaultFactory as the key.
        Application application = (Application)extras.map.get(defaultFactory);
        if (application != null) {
            return createWithApplication(modelClass, application);
        }
        // AppViewModel subclasses require an application. Any other class falls back to default
        // creation.
        if (AppViewModel.class.isAssignableFrom(modelClass)) {
            ErrorHelpers.fail("CreationExtras must have an application by `APPLICATION_KEY`");
            return null;
        }
        return ModuleUtils.createDefault(modelClass);
    }

    public final ViewModelBase createWithApplication(Class modelClass, Application application) {
        if (AppViewModel.class.isAssignableFrom(modelClass)) {
            try {
                // Needs a public constructor taking Application. Each reflective failure is
                // reported together with the class.
                ViewModelBase model = (ViewModelBase)modelClass.getConstructor(new Class[]{Application.class}).newInstance(new Object[]{application});
                return model;
            } catch (NoSuchMethodException e) {
                ErrorHelpers.failWithCause("Cannot create an instance of ", modelClass, e);
                return null;
            } catch (IllegalAccessException e) {
                ErrorHelpers.failWithCause("Cannot create an instance of ", modelClass, e);
                return null;
            } catch (InstantiationException e) {
                ErrorHelpers.failWithCause("Cannot create an instance of ", modelClass, e);
                return null;
            } catch (InvocationTargetException e) {
                ErrorHelpers.failWithCause("Cannot create an instance of ", modelClass, e);
                return null;
            }
        }
        return ModuleUtils.createDefault(modelClass);
    }

    public AppViewModelFactory(Application application) {
        this.application = application;
    }
}
