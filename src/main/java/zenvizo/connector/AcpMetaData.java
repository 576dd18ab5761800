package zenvizo.connector;

import java.util.ArrayList;

/**
 * The names of a record's values, in their order. A description is equal to
 * another with the same names.
 */
public class AcpMetaData extends ArrayList
{
}
