package androidx.databinding;

/**
 * The app's root binder mapper, as the data-binding compiler writes it: it adds the app module's
 * mapper, whose dependencies bring in the adapters library's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.alvafen.DataBinderMapperImpl());
  }
}
