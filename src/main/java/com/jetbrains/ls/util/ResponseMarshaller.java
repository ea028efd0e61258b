/*
 * serialize walks the bean properties from IntrospectionUtil and writes them as nested elements.
 * unmarshall parses the text, picks the response class from the root tag, and fills a new instance
 * property by property; each value is converted from the getter's generic type. Lists, simple
 * values and nested beans follow the same three cases on both sides. Any failure on the reading
 * side comes out as VerificationFailedException.
 */
package com.jetbrains.ls.util;

import java.io.StringReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Writes RPC answers as XML and reads them back: the root element is the response's class name,
 * each non-null bean property an element of its name; lists hold one element per item, named by
 * the item's class, and beans nest.
 */
public class ResponseMarshaller {
  /**
   * unmarshall prefixes the root tag with this, so only classes in that package can be read back,
   * and each class's simple name is its tag.
   */
  private static final String RESPONSES_PACKAGE = "com.jetbrains.ls.responses.";

  public static String serialize(Object response) {
    StringBuilder out = new StringBuilder();
    writeBean(out, response.getClass().getSimpleName(), response);
    return out.toString();
  }

  /**
   * A property whose value is null writes no element, so reading it back leaves that property at
   * the bean's default.
   */
  private static void writeBean(StringBuilder out, String name, Object bean) {
    out.append('<').append(name).append('>');
    for (PropertyDsc property : IntrospectionUtil.getProperties(bean.getClass())) {
      Object value;
      try {
        value = property.getReadMethod().invoke(bean);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot read " + property.getName() + " of " + bean.getClass(), e);
      }
      if (value != null) writeValue(out, property.getName(), value);
    }
    out.append("</").append(name).append('>');
  }

  private static void writeValue(StringBuilder out, String name, Object value) {
    if (value instanceof List) {
      out.append('<').append(name).append('>');
      for (Object item : (List<?>)value) {
        // Null items are skipped, and each item's element is named by its runtime class, e.g.
        // InfoMessage.
        if (item != null) writeValue(out, item.getClass().getSimpleName(), item);
      }
      out.append("</").append(name).append('>');
    }
    else if (isSimple(value.getClass())) {
      // Enums are written by constant name so that convertValue's Enum.valueOf can read them back;
      // escape keeps the text from breaking the markup.
      out.append('<').append(name).append('>').append(escape(value instanceof Enum ? ((Enum<?>)value).name() : value.toString()))
        .append("</").append(name).append('>');
    }
    else {
      writeBean(out, name, value);
    }
  }

  private static boolean isSimple(Class<?> type) {
    // When writing, getters return boxed values, so Integer passes the Number test; when reading,
    // the getter's type can be int itself, which isPrimitive catches.
    return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Reads an answer written by serialize; a leading signature comment is skipped.
   */
  public static Object unmarshall(String xml) throws VerificationFailedException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Refusing a DOCTYPE keeps the parser from loading external entities or expanding entity
      // definitions found in the answer text.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
      // A root tag that names no class in the responses package raises ClassNotFoundException,
      // which the general catch turns into VerificationFailedException.
      return readBean(root, Class.forName(RESPONSES_PACKAGE + root.getTagName()));
    }
    catch (VerificationFailedException e) {
      // Rethrown unchanged so that it is not wrapped a second time.
      throw e;
    }
    catch (Exception e) {
      // Parse errors, a missing no-argument constructor and unreadable number text all end here,
      // with the original failure kept as the cause.
      throw new VerificationFailedException("Cannot read the answer: " + e.getMessage(), e);
    }
  }

  private static Object readBean(Element element, Class<?> type) throws Exception {
    // Needs a no-argument constructor, which is why ObtainUserIdResponse and
    // FloatingServerStateResponse each declare one.
    Object bean = type.getDeclaredConstructor().newInstance();
    for (PropertyDsc property : IntrospectionUtil.getProperties(type)) {
      Element child = findChild(element, property.getName());
      // Only the first child element with the property's name is used; a property without one
      // keeps its constructor default.
      if (child != null) property.getWriteMethod().invoke(bean, readValue(child, property.getGenericPropertyType()));
    }
    return bean;
  }

  private static Object readValue(Element element, Type type) throws Exception {
    // The item type comes from the getter's generic return type, e.g. List<InfoMessage> gives
    // InfoMessage; a wildcard such as ? extends InfoMessage gives its upper bound.
    if (type instanceof ParameterizedType && List.class.isAssignableFrom((Class<?>)((ParameterizedType)type).getRawType())) {
      Type itemType = ((ParameterizedType)type).getActualTypeArguments()[0];
      if (itemType instanceof WildcardType) itemType = ((WildcardType)itemType).getUpperBounds()[0];
      List<Object> items = new ArrayList<>();
      for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
        // Item tags are not checked: every child element is read as the declared item type, and
        // text between elements is skipped.
        if (node instanceof Element) items.add(readValue((Element)node, itemType));
      }
      return items;
    }
    Class<?> cls = (Class<?>)type;
    // A simple type is parsed from the element's whole text; anything else is read as a nested
    // bean of the declared class.
    return isSimple(cls) ? convertValue(element.getTextContent(), cls) : readBean(element, cls);
  }

  private static Element findChild(Element element, String name) {
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && ((Element)node).getTagName().equals(name)) return (Element)node;
    }
    return null;
  }

  /**
   * The value of a property of the given type, from its text.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Object convertValue(String value, Class<?> type) {
    if (type == String.class) return value;
    // Text is trimmed before parsing, so " 42 " reads as 42; Boolean.valueOf gives true only for
    // true, in any case, and false for anything else, e.g. yes.
    if (type == int.class || type == Integer.class) return Integer.valueOf(value.trim());
    if (type == long.class || type == Long.class) return Long.valueOf(value.trim());
    if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value.trim());
    if (type == double.class || type == Double.class) return Double.valueOf(value.trim());
    if (type.isEnum()) return Enum.valueOf((Class<? extends Enum>)type, value.trim());
    // Types not listed here, such as Float or Short, which isSimple accepts, end in this
    // exception; unmarshall reports it as VerificationFailedException.
    throw new IllegalArgumentException("Cannot convert a value to " + type);
  }
}
