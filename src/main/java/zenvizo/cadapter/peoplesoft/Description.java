package zenvizo.cadapter.peoplesoft;

/**
 *  Holds the &lt;description&gt; element that ends elements such as &lt;init-param&gt;.
 *  Subclass fields are written before it.
 */
public class Description {

  /**
   * The description stays null until set.
   */
  String description;

  public void setDescription(String value) {
    description = value;
  }

  public String getDescription() {
    return description;
  }

}
