//! Native part of the web view plug-in: `ZenmetraWebTexture.gethash`, a hash of a bitmap's pixels.
//! JNI is called through the env's function table (indices as in the JDK's jni.h), so no crate is
//! needed.

use std::os::raw::{c_char, c_void};
use std::mem::transmute;

type Env = *const *const *const c_void;
type Object = *mut c_void;

const NEW_STRING_UTF: usize = 167;
const GET_ARRAY_LENGTH: usize = 171;
const GET_BYTE_ARRAY_REGION: usize = 200;

unsafe fn function(env: Env, index: usize) -> *const c_void {
    *(*env).add(index)
}

/// 64-bit FNV-1a of the first `width * height * 4` bytes of `bm` (the ARGB_8888 pixels), as 16
/// lower-case hexadecimal digits.
#[no_mangle]
pub unsafe extern "system" fn Java_com_zenmetra_webview_ZenmetraWebTexture_gethash(
    env: Env,
    _this: Object,
    bm: Object,
    width: i32,
    height: i32,
) -> Object {
    let get_array_length: extern "system" fn(Env, Object) -> i32 =
        transmute(function(env, GET_ARRAY_LENGTH));
    let get_byte_array_region: extern "system" fn(Env, Object, i32, i32, *mut i8) =
        transmute(function(env, GET_BYTE_ARRAY_REGION));
    let new_string_utf: extern "system" fn(Env, *const c_char) -> Object =
        transmute(function(env, NEW_STRING_UTF));

    let pixel_bytes = (width as i64 * height as i64 * 4).max(0);
    let length = (get_array_length(env, bm) as i64).min(pixel_bytes) as i32;
    let mut bytes = vec![0i8; length as usize];
    get_byte_array_region(env, bm, 0, length, bytes.as_mut_ptr());

    let mut hash: u64 = 0xcbf2_9ce4_8422_2325;
    for byte in bytes {
        hash ^= byte as u8 as u64;
        hash = hash.wrapping_mul(0x0000_0100_0000_01b3);
    }
    let text = format!("{:016x}\0", hash);
    new_string_utf(env, text.as_ptr() as *const c_char)
}
