/*
 * Runs the built-in and extension functions of the XPath evaluator: execute picks a branch by
 * numeric function code, coerces the arguments that branch needs, calls the library routine and
 * wraps the result in a new AtomicObject tagged 1 node list, 2 boolean, 3 number or 4 string. The
 * helpers toString, toNumber and toBoolean rewrite argument atoms in place, so a caller's atoms
 * may have changed type after a call. testArgumets checks argument counts through isArgNoCorrect
 * and node-list arguments on GeneralNode trees; execute indexes args without any length check of
 * its own.
 */
package clark.xpath;

import clark.xpath.lib.MathLib;
import clark.xpath.lib.Search;
import clark.xpath.lib.SetsLib;
import clark.xpath.lib.StringLib;

import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * Executes methods from XPath libraries.
 * Result types: 1 node list, 2 boolean, 3 number, 4 string.
 */
public class Executor{



    /**
     * Node-list arguments are read by casting getTarget() to LinkedList with no conversion, so
     * those atoms must already hold node lists; scalar arguments are coerced first.
     */
    public static AtomicObject execute(short functor, AtomicObject[] args, Node context)
            throws ParseException{
        // Each branch sets result and resultType together; the check after the switch catches any
        // path that leaves either one unset.
        Object result = null;
        short resultType = -1;
        switch(functor){
        // last() and position() take their values from NodeSetFunctions and read neither args nor
        // context.
        case 1 : {
            result = new Double( NodeSetFunctions.last() );
            resultType = 3;
            break;
        }
        case 2 : {
            result = new Double( NodeSetFunctions.position() );
            resultType = 3;
            break;
        }
        case 3 : {
            // count returns the size of the first argument's node list as a Double.
            result = new Double( NodeSetFunctions.count( (LinkedList) args[0].getTarget() ) );
            resultType = 3;
            break;
        }
        // id hands the atom itself and the context node to NodeSetFunctions and yields a node
        // list.
        case 4 : {
            result = NodeSetFunctions.id( args[0], context );
            resultType = 1;
            break;
        }
        // Cases 5 to 7 use the node-list argument when one is given and otherwise fall back to the
        // context node.
        case 5 : {
            if( args.length == 1 )
                result = NodeSetFunctions.local_name( (LinkedList) args[0].getTarget() );
            else result = NodeSetFunctions.local_name( (Node) context );
            resultType = 4;
            break;
        }
        case 6 : {
            if( args.length == 1 )
                result = NodeSetFunctions.namespace_uri( (LinkedList) args[0].getTarget() );
            else result = NodeSetFunctions.namespace_uri( (Node) context );
            resultType = 4;
            break;
        }
        case 7 : {
            if( args.length == 1 )
                result = NodeSetFunctions.name( (LinkedList) args[0].getTarget() );
            else result = NodeSetFunctions.name( (Node) context );
            resultType = 4;
            break;
        }
        // With an argument the atom is converted as a whole; with none the context node's string
        // value is used.
        case 11 : {
            if( args.length == 1 )
                result = StringFunctions.getString( (AtomicObject) args[0] );
            else result = StringFunctions.getString( (Node) context );
            resultType = 4;
            break;
        }
        case 12 : {
            // Each argument is converted to a string in place before its target is read, so a
            // number argument leaves this call as a type 4 atom.
            String[] str = new String[ args.length ];
            for(int i = 0;i<args.length;++i){
                Executor.toString( args[i] );
                str[i] = (String) args[i].getTarget();
            }
            result = StringFunctions.concat( str );
            resultType = 4;
            break;
        }
        // Both arguments are coerced to strings first; the String casts below depend on that step.
        case 13 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            result = StringFunctions.starts_with( (String) args[0].getTarget(),
                    (String) args[1].getTarget() );
            resultType = 2;
            break;
        }
        case 14 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            result = StringFunctions.contains( (String) args[0].getTarget(),
                    (String) args[1].getTarget() );
            resultType = 2;
            break;
        }
        case 15 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            result = StringFunctions.substring_before( (String) args[0].getTarget(),
                    (String) args[1].getTarget() );
            resultType = 4;
            break;
        }
        case 16 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            result = StringFunctions.substring_after( (String) args[0].getTarget(),
                    (String) args[1].getTarget() );
            resultType = 4;
            break;
        }
        // Substring with two or three arguments, start and optional length coerced to Double. Any
        // other count runs neither branch, result stays null and the call ends with "Error in
        // module Executor.Code 17".
        case 17 : {
            if( args.length == 2 ){
                Executor.toString( args[0] );
                Executor.toNumber( args[1] );
                result = StringFunctions.substring( (String) args[0].getTarget(),
                        (Double) args[1].getTarget() );
            }
            if( args.length == 3 ){
                Executor.toString( args[0] );
                Executor.toNumber( args[1] );
                Executor.toNumber( args[2] );
                result = StringFunctions.substring( (String) args[0].getTarget(),
                        (Double) args[1].getTarget(),
                        (Double) args[2].getTarget() );
            }
            resultType = 4;
            break;
        }
        // translate coerces all three arguments to strings in order before calling the library.
        case 20 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            Executor.toString( args[2] );
            result = StringFunctions.translate( (String) args[0].getTarget(),
                    (String) args[1].getTarget(),
                    (String) args[2].getTarget() );
            resultType = 4;
            break;
        }
        // Cases 18, 21 and 19 fall back to the context node when called without arguments.
        case 18 : {
            if( args.length == 0 ) result = StringFunctions.string_length( (Node) context );
            else{
                Executor.toString( args[0] );
                result = StringFunctions.string_length( (String) args[0].getTarget() );
            }
            resultType = 3;
            break;
        }
        case 21 : {
            if( args.length == 0 )
                result = StringFunctions.trim_text( StringFunctions.getString( (Node) context ) );
            else{
                Executor.toString( args[0] );
                result = StringFunctions.trim_text( (String) args[0].getTarget() );
            }
            resultType = 4;
            break;
        }
        case 19 : {
            if( args.length == 0 ) result = StringFunctions.normalize_space( (Node) context );
            else{
                Executor.toString( args[0] );
                result = StringFunctions.normalize_space( (String) args[0].getTarget() );
            }
            resultType = 4;
            break;
        }
        // boolean() returns the converted Boolean target of the argument itself rather than
        // building a new one.
        case 31 : {
            Executor.toBoolean( args[0] );
            result = args[0].getTarget();
            resultType = 2;
            break;
        }
        case 32 : {
            Executor.toBoolean( args[0] );
            result = new Boolean(
                    BoolFunctions.not( ( (Boolean) args[0].getTarget() ).booleanValue() ) );
            resultType = 2;
            break;
        }
        // true() and false() ignore args entirely.
        case 33 : {
            result = new Boolean( true );
            resultType = 2;
            break;
        }
        case 34 : {
            result = new Boolean( false );
            resultType = 2;
            break;
        }
        case 35 : {
            // lang tests the coerced string against the context node and wraps the primitive
            // result in a Boolean.
            Executor.toString( args[0] );
            result = new Boolean(
                    BoolFunctions.lang( (String) args[0].getTarget(), (Node) context ) );
            resultType = 2;
            break;
        }
        // number() with no argument reads the context node; otherwise the coerced argument's
        // Double is returned as is.
        case 41 : {
            if( args.length == 0 ) result = NumberFunctions.getNumber( (Node) context );
            else{
                Executor.toNumber( args[0] );
                result = args[0].getTarget();
            }
            resultType = 3;
            break;
        }
        // sum, like math:min and math:max below, expects a node list and does no coercion.
        case 42 : {
            result = NumberFunctions.sum( (LinkedList) args[0].getTarget() );
            resultType = 3;
            break;
        }
        // floor, ceiling and round coerce their single argument to a number first.
        case 43 : {
            Executor.toNumber( args[0] );
            result = NumberFunctions.floor( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 44 : {
            Executor.toNumber( args[0] );
            result = NumberFunctions.ceiling( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 45 : {
            Executor.toNumber( args[0] );
            result = NumberFunctions.round( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        // Codes 50 to 53 take a node list, and 52 and 53 return node lists; codes 54 to 66 other
        // than 58 coerce their arguments to numbers.
        case 50 : {
            result = MathLib.math_min( (LinkedList) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 51 : {
            result = MathLib.math_max( (LinkedList) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 52 : {
            result = MathLib.math_highest( (LinkedList) args[0].getTarget() );
            resultType = 1;
            break;
        }
        case 53 : {
            result = MathLib.math_lowest( (LinkedList) args[0].getTarget() );
            resultType = 1;
            break;
        }
        case 54 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_abs( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 55 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_sqrt( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        // pow coerces both base and exponent before the call.
        case 56 : {
            Executor.toNumber( args[0] );
            Executor.toNumber( args[1] );
            result = MathLib.math_pow( (Double) args[0].getTarget(), (Double) args[1].getTarget() );
            resultType = 3;
            break;
        }
        case 57 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_log( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        // random reads no arguments.
        case 58 : {
            result = MathLib.math_random();
            resultType = 3;
            break;
        }
        case 59 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_sin( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 60 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_cos( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 61 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_tan( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 62 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_asin( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 63 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_acos( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 64 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_atan( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        case 65 : {
            Executor.toNumber( args[0] );
            Executor.toNumber( args[1] );
            result = MathLib.math_atan2( (Double) args[0].getTarget(), (Double) args[1].getTarget() );
            resultType = 3;
            break;
        }
        case 66 : {
            Executor.toNumber( args[0] );
            result = MathLib.math_exp( (Double) args[0].getTarget() );
            resultType = 3;
            break;
        }
        // Set functions take node lists as they are; set:equal (87) instead passes the raw atoms
        // to SetsLib.eq.
        case 80 : {
            result = SetsLib.set_difference( (LinkedList) args[0].getTarget(),
                    (LinkedList) args[1].getTarget() );
            resultType = 1;
            break;
        }
        case 81 : {
            result = SetsLib.set_intersection( (LinkedList) args[0].getTarget(),
                    (LinkedList) args[1].getTarget() );
            resultType = 1;
            break;
        }
        case 82 : {
            result = SetsLib.set_distinct( (LinkedList) args[0].getTarget() );
            resultType = 1;
            break;
        }
        case 83 : {
            result = SetsLib.set_has_same_node( (LinkedList) args[0].getTarget(),
                    (LinkedList) args[1].getTarget() );
            resultType = 2;
            break;
        }
        case 84 : {
            result = SetsLib.set_leading( (LinkedList) args[0].getTarget(),
                    (LinkedList) args[1].getTarget() );
            resultType = 1;
            break;
        }
        case 85 : {
            result = SetsLib.set_trailing( (LinkedList) args[0].getTarget(),
                    (LinkedList) args[1].getTarget() );
            resultType = 1;
            break;
        }
        // generate-id yields a string, type 4, not a node list.
        case 86 : {
            result = SetsLib.set_generate_id( (LinkedList) args[0].getTarget() );
            resultType = 4;
            break;
        }
        case 87 : {
            result = new Boolean( SetsLib.eq( args[0], args[1] ) );
            resultType = 2;
            break;
        }
        case 88 : {
            result = SetsLib.set_order( (LinkedList) args[0].getTarget() );
            resultType = 1;
            break;
        }
        case 89 : {
            result = SetsLib.set_reverse( (LinkedList) args[0].getTarget() );
            resultType = 1;
            break;
        }
        // Cases 100, 103, 104 and 120 coerce the first two arguments before looking at the count,
        // then handle the optional third.
        case 100 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            if( args.length == 2 )
                result = StringLib.str_align( (String) args[0].getTarget(),
                        (String) args[1].getTarget() );
            else{
                Executor.toString( args[2] );
                result = StringLib.str_align( (String) args[0].getTarget(),
                        (String) args[1].getTarget(),
                        (String) args[2].getTarget() );
            }
            resultType = 4;
            break;
        }
        // One argument uses the one-parameter overload; a second argument is coerced to a string
        // and passed on.
        case 101 : {
            if( args.length == 1 ) result = StringLib.str_concat( (LinkedList) args[0].getTarget() );
            else{
                Executor.toString( args[1] );
                result = StringLib.str_concat( (LinkedList) args[0].getTarget(),
                        (String) args[1].getTarget() );
            }
            resultType = 4;
            break;
        }
        // The first argument is coerced to a number whatever the count, so the one-argument form
        // also converts it.
        case 102 : {
            Executor.toNumber( args[0] );
            if( args.length == 1 )
                result = StringLib.str_padding( (Double) args[0].getTarget() );
            else{
                Executor.toString( args[1] );
                result = StringLib.str_padding( (Double) args[0].getTarget(),
                        (String) args[1].getTarget() );
            }
            resultType = 4;
            break;
        }
        // indexOf and lastIndexOf take an optional third argument, coerced to a number.
        case 103 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            if( args.length == 2 )
                result = StringLib.str_index_of( (String) args[0].getTarget(),
                        (String) args[1].getTarget() );
            else{
                Executor.toNumber( args[2] );
                result = StringLib.str_index_of( (String) args[0].getTarget(),
                        (String) args[1].getTarget(),
                        (Double) args[2].getTarget() );
            }
            resultType = 3;
            break;
        }
        case 104 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            if( args.length == 2 )
                result = StringLib.str_last_index_of( (String) args[0].getTarget(),
                        (String) args[1].getTarget() );
            else{
                Executor.toNumber( args[2] );
                result = StringLib.str_last_index_of( (String) args[0].getTarget(),
                        (String) args[1].getTarget(),
                        (Double) args[2].getTarget() );
            }
            resultType = 3;
            break;
        }
        // Needs exactly six arguments, coerced in the order string, number, string, number,
        // number, boolean to match str_region_matches.
        case 105 : {
            Executor.toString( args[0] );
            Executor.toNumber( args[1] );
            Executor.toString( args[2] );
            Executor.toNumber( args[3] );
            Executor.toNumber( args[4] );
            Executor.toBoolean( args[5] );
            result = StringLib.str_region_matches( (String) args[0].getTarget(),
                    (Double) args[1].getTarget(),
                    (String) args[2].getTarget(),
                    (Double) args[3].getTarget(),
                    (Double) args[4].getTarget(),
                    (Boolean) args[5].getTarget() );
            resultType = 2;
            break;
        }
        case 106 : {
            Executor.toString( args[0] );
            result = StringLib.str_to_lower_case( (String) args[0].getTarget() );
            resultType = 4;
            break;
        }
        case 107 : {
            Executor.toString( args[0] );
            result = StringLib.str_to_upper_case( (String) args[0].getTarget() );
            resultType = 4;
            break;
        }
        // endsWith returns a boolean (type 2).
        case 108 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            result = StringLib.ends_with( (String) args[0].getTarget(), (String) args[1].getTarget() );
            resultType = 2;
            break;
        }
        // countTokens takes the text and an optional second string.
        case 109 : {
            Executor.toString( args[0] );
            if( args.length == 1 )
                result = StringLib.str_count_tokens( (String) args[0].getTarget() );
            else{
                Executor.toString( args[1] );
                result = StringLib.str_count_tokens( (String) args[0].getTarget(),
                        (String) args[1].getTarget() );
            }
            resultType = 3;
            break;
        }
        // tokenAt: with two arguments the second is the number; with three, a string comes before
        // the number.
        case 110 : {
            Executor.toString( args[0] );
            if( args.length == 2 ){
                Executor.toNumber( args[1] );
                result = StringLib.str_token_at( (String) args[0].getTarget(),
                        (Double) args[1].getTarget() );
            }else{
                Executor.toString( args[1] );
                Executor.toNumber( args[2] );
                result = StringLib.str_token_at( (String) args[0].getTarget(),
                        (String) args[1].getTarget(),
                        (Double) args[2].getTarget() );
            }
            resultType = 4;
            break;
        }
        case 111 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            result = StringLib.normalize( (String) args[0].getTarget(),
                    (String) args[1].getTarget() );
            resultType = 4;
            break;
        }
        case 120 : {
            Executor.toString( args[0] );
            Executor.toString( args[1] );
            if( args.length == 2 )
                result = StringLib.clark_count_tokens( (String) args[0].getTarget(),
                        (String) args[1].getTarget() );
            else{
                Executor.toString( args[2] );
                result = StringLib.clark_count_tokens( (String) args[0].getTarget(),
                        (String) args[1].getTarget(),
                        (String) args[2].getTarget() );
            }
            resultType = 3;
            break;
        }
        // Case 121 coerces the first three as string, number, string and a fourth, when present,
        // as string.
        case 121 : {
            Executor.toString( args[0] );
            Executor.toNumber( args[1] );
            Executor.toString( args[2] );
            if( args.length == 3 )
                result = StringLib.clark_token_at( (String) args[0].getTarget(),
                        (Double) args[1].getTarget(),
                        (String) args[2].getTarget() );
            else{
                Executor.toString( args[3] );
                result = StringLib.clark_token_at( (String) args[0].getTarget(),
                        (Double) args[1].getTarget(),
                        (String) args[2].getTarget(),
                        (String) args[3].getTarget() );
            }
            resultType = 4;
            break;
        }
        // Cases 130 to 133 coerce the argument to a string and pass it with the context node,
        // returning a node list, string, number and boolean in that order.
        case 130 : {
            Executor.toString( args[0] );
            result = SetsLib.set_eval( (String) args[0].getTarget(), (Node) context );
            resultType = 1;
            break;
        }
        case 131 : {
            Executor.toString( args[0] );
            result = StringLib.str_eval( (String) args[0].getTarget(), (Node) context );
            resultType = 4;
            break;
        }
        case 132 : {
            Executor.toString( args[0] );
            result = MathLib.math_eval( (String) args[0].getTarget(), (Node) context );
            resultType = 3;
            break;
        }
        case 133 : {
            Executor.toString( args[0] );
            result = SetsLib.bool_eval( (String) args[0].getTarget(), (Node) context );
            resultType = 2;
            break;
        }
        // isContextInvalid looks only at the context node.
        case 134 : {
            result = SetsLib.isContextInvalid( (Node) context );
            resultType = 2;
            break;
        }
        // One argument calls searchInIndex; two call searchInIndexRep with both strings; the
        // context is passed either way and the result is a node list.
        case 140 : {
            Executor.toString( args[0] );
            if( args.length == 1 ) result = Search.searchInIndex( (String) args[0].getTarget(), context );
            else{
                Executor.toString( args[1] );
                result = Search.searchInIndexRep( (String) args[0].getTarget(),
                        (String) args[1].getTarget(),
                        context );
            }
            resultType = 1;
            break;
        }
        // doc-name uses the context node without arguments and otherwise passes the atom itself.
        case 150 : {
            result = args.length == 0 ? SetsLib.doc_name( context ) : SetsLib.doc_name( args[0] );
            resultType = 4;
            break;
        }
        // An unknown code fails here, before the null check below.
        default :
            throw new ParseException( "Undefined function call()!" );
        }
        // Catches branches that produced no value, such as substring with a wrong argument count.
        if( resultType == -1 || result == null )
            throw new ParseException( "Error in module Executor." + "Code " + functor );
        // A new atom is always returned, even though the argument atoms may have been converted
        // above.
        return new AtomicObject( resultType, result );
    }

    /**
     * Converts an AtomicObject to String in place.
     * @param oldAtom the atom to convert
     */
    public static void toString(AtomicObject oldAtom)
            throws ParseException{
        // A type 4 atom is left untouched; any other type is replaced by its string value and
        // retagged, which changes the caller's atom.
        if( oldAtom.getType() != 4 ){
            oldAtom.setTarget( StringFunctions.getString( oldAtom ) );
            oldAtom.setType( (short) 4 );
        }
    }

    /**
     * Converts an AtomicObject to Number in place.
     * @param oldAtom the atom to convert
     */
    public static void toNumber(AtomicObject oldAtom)
            throws ParseException{
        // Example: a type 4 string atom gets a Double from NumberFunctions.getNumber and becomes
        // type 3; a type 3 atom is not touched.
        if( oldAtom.getType() != 3 ){
            oldAtom.setTarget( NumberFunctions.getNumber( oldAtom ) );
            oldAtom.setType( (short) 3 );
        }
    }

    /**
     * Converts an AtomicObject to Boolean in place.
     * @param oldAtom the atom to convert
     */
    public static void toBoolean(AtomicObject oldAtom)
            throws ParseException{
        // Wraps the primitive from BoolFunctions.getBoolean in a Boolean so that the Boolean casts
        // in execute succeed.
        if( oldAtom.getType() != 2 ){
            oldAtom.setTarget( new Boolean( BoolFunctions.getBoolean( oldAtom ) ) );
            oldAtom.setType( (short) 2 );
        }
    }

    /**
     * Checks the number of arguments.
     * @param functID
     * @param count
     */
    private static boolean isArgNoCorrect(short functID, int count){
        // Codes missing from the switch keep result false, so an unknown function always counts as
        // having a wrong number of arguments.
        boolean result = false;
        switch(functID){
        case 1 : // [last]
        case 2 : // [position]
        case 33 : // [true]
        case 34 : // [false]
        case 134 : // [isContextInvalid]
            result = ( count == 0 );
            break;
        case 3 : // [count]
        case 4 : // [id]
        case 31 : // [boolean]
        case 32 : // [not]
        case 35 : // [lang]
        case 42 : // [sum]
        case 43 : // [floor]
        case 44 : // [ceil]
        case 45 : // [round]
            result = ( count == 1 );
            break;
        case 5 : //[local-name]
        case 6 : //[namespace-uri]
        case 7 : //[name]
        case 11 : //[string]
        case 18 : //[string-length]
        case 19 : //[normalize-space]
        case 21 : //[trim-text]
        case 41 : //[number]
        case 150 : //[doc-name]
            result = ( ( count == 0 ) || ( count == 1 ) );
            break;
        // concat needs at least two arguments and has no upper limit.
        case 12 : //[concat]
            result = ( count >= 2 );
            break;
        case 13 : //[starts-with]
        case 14 : //[contains]
        case 15 : //[substring-before]
        case 16 : //[substring-after]
            result = ( count == 2 );
            break;
        // Example: code 17 called with 4 arguments matches neither 2 nor 3, so this returns false
        // and testArgumets throws "Incorrect arguments number".
        case 17 : //[substring]
            result = ( ( count == 2 ) || ( count == 3 ) );
            break;
        case 20 : //[translate]
            result = ( count == 3 );
            break;
        case 50 : //[math:min]
        case 51 : //[math:max]
        case 52 : //[math:highest]
        case 53 : //[math:lowest]
        case 54 : //[math:abs]
        case 55 : //[math:sqrt]
        case 57 : //[math:log]
        case 59 : //[math:sin]
        case 60 : //[math:cos]
        case 61 : //[math:tan]
        case 62 : //[math:asin]
        case 63 : //[math:acos]
        case 64 : //[math:atan]
        case 66 : //[math:exp]
        case 130 : //[set:eval]
        case 131 : //[str:eval]
        case 132 : //[math:eval]
        case 133 : //[boolean]
            result = ( count == 1 );
            break;
        case 56 : //[math:pow]
        case 65 : //[math:atan2]
            result = ( count == 2 );
            break;
        case 58 : //[math:random]
            result = ( count == 0 );
            break;
        case 80 : //[set:difference]
        case 81 : //[set:intersection]
        case 83 : //[set:has-same-node]
        case 84 : //[set:leading]
        case 85 : //[set:trailing]
        case 87 : //[set:equal]
            result = ( count == 2 );
            break;
        case 82 : // [set:distinct]
        case 86 : // [set:generateID]
        case 88 : // [set:order]
        case 89 : // [set:reverse]
            result = ( count == 1 );
            break;
        case 100 : // [str:align]
        case 103 : // [str:indexOf]
        case 104 : // [str:lastIndexOf]
        case 110 : // [str:tokenAt]
        case 120 : // [str:countTokens]
            result = ( ( count == 2 ) || ( count == 3 ) );
            break;
        case 101 : // [str:concat]
        case 102 : // [str:padding]
        case 109 : // [str:countTokens]
        case 140 : // [set:searchInIndex]
            result = ( count == 1 || count == 2 );
            break;
        // Exactly six, matching the six coercions done in execute.
        case 105 : // [str:regionMatches]
            result = ( count == 6 );
            break;
        case 106 : // [str:toLowerCase]
        case 107 : // [str:toUpperCase]
            result = ( count == 1 );
            break;
        case 108 : // [str:endsWith]
        case 111 : // [str:normalize]
            result = ( count == 2 );
            break;
        // Three or four, matching the optional fourth string handled in execute.
        case 121 : // [str:tokenAt]
            result = ( count == 3 || count == 4 );
            break;
        }
        return result;
    }

    /**
     * Tests number and types of the arguments(once more)
     * @param id
     * @param functor
     * @param args
     */
    public static void testArgumets(short id, String functor, LinkedList args)
            throws ParseException{
        // The count check runs first, so the type checks below can read args.get(0) or get(1)
        // without going past the end.
        if( !isArgNoCorrect( id, args.size() ) )
            throw new ParseException(
                    "Incorrect arguments number for function '" + functor + "' : " + args.size() + "." );
        // These codes read their first argument as a LinkedList in execute without conversion, so
        // checkNodeListResult must accept it here.
        if( id == 3 || id == 42 || id == 50 || id == 51 || id == 52 || id == 53 ||
            id == 82 || id == 88 || id == 89 || id == 86 || id == 101 ){ // first argument must be a node set
            if( !( (GeneralNode) args.get( 0 ) ).checkNodeListResult() )
                throw new ParseException(
                        "Invalid argument for function '" + functor + "'.Expected Node set." );
        }else if( args.size() == 1 && // function's arguments should be node-sets
                  ( id == 6 || id == 5 || id == 7 || id == 150 ) ){
            if( !( (GeneralNode) args.get( 0 ) ).checkNodeListResult() )
                throw new ParseException(
                        "Invalid argument for function '" + functor + "'.Expected Node set." );
        }else if( args.size() == 2 && // function's arguments should be node-sets
                  ( id == 80 || id == 81 || id == 83 || id == 84 || id == 85 ) ){
            if( !( (GeneralNode) args.get( 0 ) ).checkNodeListResult() )
                throw new ParseException(
                        "Invalid first argument for function '" + functor + "'.Expected Node set." );
            if( !( (GeneralNode) args.get( 1 ) ).checkNodeListResult() )
                throw new ParseException(
                        "Invalid second argument for function '" + functor + "'.Expected Node set." );
        }
    }
}
