/*
 * Converts between com4j Variants laid out as COM DISPPARAMS and Java call arguments. Such a
 * Variant is a VT_ARRAY_VARIANT list of four entries: argument list, named-argument index list,
 * argument count and named-argument count. argsToParams builds this layout from an array, and
 * dispParamsToObjectArray decodes it into Java values matching a method's parameter types through
 * variantToObject. objectArrayToDispParams walks the same order back, writing the Java values,
 * with Holders unwrapped, into the same argument Variants.
 */
package com.norvavio.runtime.utils;

import com.norvavio.runtime.IKRpcObject;

import com4j.Com4jObject;
import com4j.Holder;
import com4j.Variant;
import com4j.Wrapper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "unused", "unchecked" })
public class KRpcVariantHelper {
	// Keyed by the variant type without its by-ref flag; several types share one class, so VT_I4,
	// VT_UI4, VT_INT and VT_UINT all match Integer.
	public static Map<Variant.Type,Class<?>> VARIANT_TYPE_TO_JAVA_MAP=new HashMap<>();
	static{
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_ERROR, Long.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_BOOL, Boolean.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_R4, Float.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_R8, Double.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_BSTR, String.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UI1, Byte.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UI2, Short.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UI4, Integer.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UI8, Long.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_UINT, Integer.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_I1, Byte.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_I2, Short.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_I4, Integer.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_I8, Long.class);
		VARIANT_TYPE_TO_JAVA_MAP.put(Variant.Type.VT_INT, Integer.class);
	}
	// Creates nine VT_EMPTY variants; indices 4 to 8 are also placed in the second list as the
	// same instances, so filling one of those also fills the full list.
	public static Pair<List<Variant>> contrustParams(){
		List<Variant> all_params=new LinkedList<>();
		List<Variant> out_params=new LinkedList<>();
		for(int i=0;i<9;i++){
			Variant v=new Variant(Variant.Type.VT_EMPTY,null);
			all_params.add(v);
			if(i>=4){
				out_params.add(v);
			}
		}
		return new Pair<List<Variant>>(all_params,out_params);
	}

	// Marks every argument as named with its own position. For two arguments a0 and a1 this gives
	// rgvargs [a0, a1], named indices [0, 1] as VT_UI4, and both counts 2. The previous contents
	// of v are replaced by the four-element list.
	public static void argsToParams(Variant[] args, Variant v){
		List<Variant> dispParams=new LinkedList<>();
		List<Variant> dispParams_args=new LinkedList<>();
		List<Variant> dispParams_args_name=new LinkedList<>();
		for(int i=0;i<args.length;i++){
			dispParams_args.add(args[i]);
			dispParams_args_name.add(new Variant(Variant.Type.VT_UI4,i));
		}
		dispParams.add(new Variant(Variant.Type.VT_ARRAY_VARIANT,dispParams_args));	//rgvargs
		dispParams.add(new Variant(Variant.Type.VT_ARRAY_VARIANT,dispParams_args_name));	//rgdispidNamedArgs
		dispParams.add(new Variant(Variant.Type.VT_UI4,args.length));	//cArgs
		dispParams.add(new Variant(Variant.Type.VT_UI4,args.length));	//cNamedArgs
		v.setType(Variant.Type.VT_ARRAY_VARIANT);
		v.set(dispParams);
	}


	// A by-ref variant must be paired with a one-argument generic type whose raw type is Holder,
	// and a plain variant with a plain Class. Conversion then tries three cases in turn: a scalar
	// match through the map, a VT_DISPATCH value for a Com4jObject type, and a VT_I4 value for an
	// enum type. The enum case returns the raw I4 value, not an enum constant.
	public static Object variantToObject(Variant arg,Type t){
		Variant.Type originType=arg.getType();
		boolean isRef=originType.isRef();
		Variant.Type type=originType;
		if(isRef){
			type=originType.removeRef();
		}
		Class<?> holderClass=null;
		boolean isGeneric=false;
		Class<?> c=null;
		if(t instanceof ParameterizedType){
			ParameterizedType p=(ParameterizedType)t;
			holderClass=(Class<?>)p.getRawType();
			isGeneric=true;
			Type[] generics=p.getActualTypeArguments();
			if(generics.length!=1){
				throw new IllegalArgumentException("generic size must be 1!");
			}
			c=(Class<?>)generics[0];
		}else if(t instanceof Class){
			c=(Class<?>)t;
		}else{
			throw new IllegalArgumentException("unknown Type!");
		}
		if(isRef!=isGeneric){
			throw new IllegalArgumentException("ref type does not match!");
		}
		if(isRef&&holderClass!=Holder.class){
			throw new IllegalArgumentException("ref type must be generic Holder!");
		}
		// Example: VT_I4 marked by-ref, with type Holder<Integer>, strips to VT_I4, matches
		// Integer and returns a Holder around arg.get().
		if(c==VARIANT_TYPE_TO_JAVA_MAP.get(type)){
			if(isRef){
				return new Holder<>(arg.get());
			}
			return arg.get();
		}else if(Com4jObject.class.isAssignableFrom(c)&&arg.getType()==Variant.Type.VT_DISPATCH){
			Object result=null;
			// An IKRpcObject payload must carry the same IID, ignoring case, as the requested
			// interface's @IID annotation before it is wrapped as that interface; any other
			// payload is returned as is.
			if(arg.get() instanceof IKRpcObject){
				IKRpcObject newPtr=(IKRpcObject)arg.get();
				Class<? extends Com4jObject> realType=(Class<? extends Com4jObject>)c;
				com4j.IID retGuid=realType.getAnnotation(com4j.IID.class);
				if(retGuid==null){
					throw new IllegalArgumentException("return type is DISPATCH but IID is null!");
				}
				if(!retGuid.value().equalsIgnoreCase(newPtr.getIID().toString())){
					throw new IllegalArgumentException("return type iid does not match response iid!");
				}
				result=Wrapper.create(realType, newPtr);
			}else{
				result=arg.get();
			}
			if(isRef){
				return new Holder<>(result);
			}
			return result;
		}else if(Enum.class.isAssignableFrom(c)&&arg.getType()==Variant.Type.VT_I4){
			if(isRef){
				return new Holder<>(arg.get());
			}
			return arg.get();
		}else{
			throw new IllegalArgumentException("unspport type that variant can not convert to ! "+c.getName());
		}
	}
	// Named arguments come first, in the order of the index list. The remaining positional ones
	// follow from argsCount-1 down to argsNameCount, since DISPPARAMS stores positional arguments
	// last-first. With argsToParams output for two arguments (count 2, named 2, indices [0, 1]),
	// the result is argsList[0] then argsList[1], and the second loop does not run. With count 3
	// and none named, the order is argsList[2], argsList[1], argsList[0].
	public static Object[] dispParamsToObjectArray(Variant args,Type[] types){
		List<Variant> dispParams=(List<Variant>)args.get();
		List<Variant> argsList=(List<Variant>)dispParams.get(0).get();
		List<Variant> argsNameList=(List<Variant>)dispParams.get(1).get();
		int argsCount=(int)dispParams.get(2).get();
		int argsNameCount=(int)dispParams.get(3).get();
		// A missing argument list makes the whole result null, not an empty array, and skips the
		// size check.
		if(argsList==null){
			return null;
		}
		if(argsList.size()!=types.length){
			throw new IllegalArgumentException("request argument does not match event method!");
		}
		List<Object> finalArgs=new ArrayList<Object>(types.length);
		for(int i=0;i<argsNameCount;i++){
			// Indexing types by the number of converted values pairs each value with the next
			// parameter type across both loops.
			Type c=types[finalArgs.size()];
			Variant arg=argsList.get((int)argsNameList.get(i).get());
			finalArgs.add(variantToObject(arg,c));
		}
		for(int i=argsCount-1;i>=argsNameCount;i--){
			Type c=types[finalArgs.size()];
			Variant arg=argsList.get(i);
			finalArgs.add(variantToObject(arg,c));
		}
		return finalArgs.toArray();
	}
	// Mirrors dispParamsToObjectArray's order, so finalArgs[k] goes back to the Variant it was
	// read from. Holder values are unwrapped, so a by-ref result updates that Variant in place.
	public static void objectArrayToDispParams(Variant args,Object[] finalArgs){
		List<Variant> dispParams=(List<Variant>)args.get();
		List<Variant> argsList=(List<Variant>)dispParams.get(0).get();
		List<Variant> argsNameList=(List<Variant>)dispParams.get(1).get();
		int argsCount=(int)dispParams.get(2).get();
		int argsNameCount=(int)dispParams.get(3).get();
		if(argsList.size()!=finalArgs.length){
			throw new IllegalArgumentException("request argument does not match event method!");
		}
		for(int i=0;i<argsNameCount;i++){
			Object arg=finalArgs[i];
			if(arg instanceof Holder){
				arg=((Holder)arg).value;
			}
			argsList.get((int)argsNameList.get(i).get()).set(arg);
		}

		// Positional values continue in finalArgs right after the named ones.
		int finalArgsNum=argsNameCount;
		for(int i=argsCount-1;i>=argsNameCount;i--){
			Object arg=finalArgs[finalArgsNum++];
			if(arg instanceof Holder){
				arg=((Holder)arg).value;
			}
			argsList.get(i).set(arg);
		}
	}
}
