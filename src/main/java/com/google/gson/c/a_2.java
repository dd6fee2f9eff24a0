package com.google.gson.c;

import com.google.gson.b.b;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T> {
  final Type b_3;
  final Class<? super T> a;
  final int c;

  protected a_2() {
    this.b_3 = a(getClass());
    this.a = (Class<? super T>) b.e(this.b_3);
    this.c = this.b_3.hashCode();
  }

  a_2(Type type) {
    this.b_3 = b.d(com.google.gson.b.a_2.a(type));
    this.a = (Class<? super T>) b.e(this.b_3);
    this.c = this.b_3.hashCode();
  }

  static Type a(Class<?> subclass) {
    Type superclass = subclass.getGenericSuperclass();
    if (superclass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }
    return b.d(((ParameterizedType) superclass).getActualTypeArguments()[0]);
  }

  public final Class<? super T> a() {
    return this.a;
  }

  public final Type b() {
    return this.b_3;
  }

  @Override
  public final int hashCode() {
    return this.c;
  }

  @Override
  public final boolean equals(Object o) {
    return (o instanceof a_2) && b.a(this.b_3, ((a_2) o).b_3);
  }

  @Override
  public final String toString() {
    return b.f(this.b_3);
  }

  public static a_2<?> a(Type type) {
    return new a_2<>(type);
  }

  public static <T> a_2<T> b(Class<T> type) {
    return new a_2<>(type);
  }
}
