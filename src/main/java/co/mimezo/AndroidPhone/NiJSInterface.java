package co.mimezo.AndroidPhone;

// Abstract Interface of Java Script
public interface NiJSInterface {
}
