package zenvizo.cadapter;

/**
This class has a type letter and a String value. It is used in the standard
CommandLineClient interface.
*/
class TypedData
{
  /**
   * One of C, I, R, E, F or #, as checked by the parser.
   */
  char   type;
  /**
   * Null when the data line had no value.
   */
  String value;
}
